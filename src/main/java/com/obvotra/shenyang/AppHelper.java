package com.obvotra.shenyang;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads the app's asset photos into views through Glide.
 */
public class AppHelper {

    private final Context context;

    private AppHelper(Context context) {
        this.context = context;
    }

    public static AppHelper create(Context context) {
        return new AppHelper(context);
    }

    /** Glide is given this helper's context, never a support Fragment, which Glide 3 cannot use with r7. */
    public void loadAssetImage(String assetPath, ImageView imageView) {
        Glide.with(context).load("file:///android_asset/" + assetPath).into(imageView);
    }
}

package com.obvotra.shenyang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host: the manifest's MAIN/LAUNCHER
 * activity is started, and once the first photo is drawn the screen is printed and a screenshot
 * is written to target/screenshot.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the activity that the manifest names as MAIN/LAUNCHER, through its whole start-up. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest names no MAIN/LAUNCHER activity, which makes the next line throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and makes the window visible, as a real
        // launch would.
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    /** The view of the gallery's live page at the position. */
    static View page(Gallery201870 activity, int position) {
        // The page's fragment must still be held with a view, or this throws NullPointerException.
        return activity.pagerAdapter.fragments.get(position).get().getView();
    }

    /** Waits, for at most five seconds, until Glide has drawn the page's photo. */
    static ImageView waitForPhoto(Gallery201870 activity, int position) throws InterruptedException {
        ImageView photo = (ImageView) page(activity, position).findViewById(R.id.photo);
        // At most 250 rounds of 20 ms, five seconds. Idling delivers Glide's posted results, and
        // the sleep gives its background threads time. The view is returned even if still empty.
        for (int i = 0; i < 250 && photo.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return photo;
    }

    @Test
    public void start() throws Exception {
        Gallery201870 activity = (Gallery201870) launch().get();
        int page = activity.pager.getCurrentItem();
        System.out.println("Photo drawn: " + (waitForPhoto(activity, page).getDrawable() != null));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Page " + (page + 1) + " of " + activity.pager.getAdapter().getCount() + ": "
                + activity.getResources().getStringArray(R.array.Gallery201870_photo_titles)[page]);
        System.out.println("Up shown: " + (toolbar.getNavigationIcon() != null));
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Toolbar action: " + menu.getItem(i).getTitle());
        }
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero size, so this needs the decor laid out by setup.
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and target must exist there.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}

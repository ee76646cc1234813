/*
 * Stand-in for the ad manager: no ad network is to be had here, so loading an ad leaves the slot
 * empty and hides it.
 */
package com.obvotra.shenyang;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Context context, LinearLayout adLayout, AdConfig.Placement placement) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }
}

/*
 * Base activity whose onCreate applies the detail theme overlay and window background before
 * super.onCreate and the subclass layout, then wires the toolbar and defers ad loading to the
 * first global layout. Subclasses supply the layout, analytics labels and behaviour flags through
 * the abstract hooks, and onResume logs a screen-view line built from two of them. Up walks the
 * parent class names in order, starts the first one that loads with CLEAR_TOP, and finishes this
 * screen in every case.
 */
package com.obvotra.shenyang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Base of the app's screens: applies the detail theme overrides, installs the layout's toolbar as
 * the action bar with Up, and loads ads once the screen is laid out.
 */
public abstract class AndromoActivity extends FragmentActivity {

    private static final String TAG = "AndromoActivity";

    public static class ThemeHelper {
        public boolean isTheme(Context context, String themeName) {
            return context.getString(R.string.theme_name).equals(themeName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay goes onto the theme before setContentView, so the inflated layout resolves
        // its attributes against the overrides.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setBackgroundDrawableResource(R.color.window_background);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setActionBar(findViewById(R.id.toolbar));
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the ad hook runs once, on the first layout
                // pass only, rather than on every later relayout.
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No analytics service is available; the log line stands in for the screen-view event.
        Log.i(TAG, "Analytics screen view: " + getActivityTitleForAnalytics() + " (" + getActivityTypeForAnalytics() + ")");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Names are tried in array order and the loop stops at the first class that loads; names
        // that fail are logged and skipped, and with an empty array or no loadable name nothing is
        // started.
        for (String className : getParentClassNamesArray()) {
            try {
                Intent intent = new Intent(this, Class.forName(className));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "Parent screen not in this app: " + className);
            }
        }
        // Finishing happens whether or not a parent was started, so Up always closes this screen
        // and returns true as handled.
        finish();
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Default overlay applied when isDetailActivity is true; subclasses may return another style.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Empty by default; onCreate calls it once the decor view has had its first layout.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}

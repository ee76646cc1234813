package com.obvotra.shenyang;

import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** Barnes &amp; Noble Nook devices. */
    public static boolean isNook() {
        // Either field may carry the name, and case is ignored.
        return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER) || "BarnesAndNoble".equalsIgnoreCase(Build.BRAND);
    }

    /** Amazon devices have no "set as" handler and take the SET_WALLPAPER action instead. */
    public static boolean needsSetWallpaperAction() {
        // Unlike isNook, only the manufacturer is checked.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}

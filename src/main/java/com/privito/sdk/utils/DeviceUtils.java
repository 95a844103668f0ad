/*
 * Picks how many loads may run in parallel from the CPU count and the device's memory class.
 */
package com.privito.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Device facts that size background work.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * How many ads may load at once: at most maxCount, at most the CPU count, and only one on a
     * low-memory device; never less than one.
     */
    public static int getLoadingThreadCount(Context context, int maxCount) {
        // Example: maxCount 4 gives 4 on 8 cores and 2 on 2 cores.
        int count = Math.min(maxCount, Runtime.getRuntime().availableProcessors());
        final ActivityManager activityManager = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null context skips the low-RAM check.
        if (activityManager != null && activityManager.isLowRamDevice()) {
            count = 1;
        }
        // Keeps a maxCount of 0 or less from yielding no threads.
        return Math.max(1, count);
    }
}

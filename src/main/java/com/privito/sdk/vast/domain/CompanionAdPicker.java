/*
 * Chooses a companion by comparing each one's width and height, read as dp, with the screen size
 * in dp.
 */
package com.privito.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.Collection;

/**
 * Picks the largest companion that fits the screen (in dp); when none fits, the smallest.
 */
public class CompanionAdPicker implements Companion.Picker {

    private final int screenWidthDp;
    private final int screenHeightDp;

    public CompanionAdPicker(@NonNull Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts pixels to dp and rounds; for example, 1080 px at density 2.625 gives 411 dp.
        screenWidthDp = Math.round(metrics.widthPixels / metrics.density);
        screenHeightDp = Math.round(metrics.heightPixels / metrics.density);
    }

    @Nullable
    @Override
    public Companion pick(@NonNull Collection<Companion> companions) {
        Companion largestFitting = null;
        Companion smallest = null;
        for (Companion companion : companions) {
            final int area = companion.width * companion.height;
            // Only a strictly larger area replaces the current choice, so among equal areas the
            // first one wins. For example, on a 411x731 screen, a 300x250 companion beats a 320x50
            // one, and a 728x90 one does not fit.
            if (companion.width <= screenWidthDp && companion.height <= screenHeightDp
                    && (largestFitting == null || area > largestFitting.width * largestFitting.height)) {
                largestFitting = companion;
            }
            if (smallest == null || area < smallest.width * smallest.height) {
                smallest = companion;
            }
        }
        // Falls back to the smallest companion only when none fits; an empty collection gives
        // null.
        return largestFitting != null ? largestFitting : smallest;
    }
}

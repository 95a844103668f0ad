/*
 * Stand-in for the MoPub SDK's bundled drawables (com.mopub.common.util.Drawables): a plain grey
 * square in place of the privacy-information icon.
 */
package com.mopub.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON(Color.GRAY);

    private final int color;

    Drawables(int color) {
        this.color = color;
    }

    public Drawable createDrawable(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        int size = Math.round(16 * context.getResources().getDisplayMetrics().density);
        drawable.setSize(size, size);
        return drawable;
    }
}

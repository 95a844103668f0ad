/*
 * Keeps a source bitmap together with a second copy made at construction, and lets callers pick
 * whichever matches a requested size. pick skips the bitmap equal to dest, so a caller never gets
 * back the bitmap it is drawing into.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

/**
 * Holds an original bitmap and a scaled copy of it.
 */
public class ScaledBitmapPair {
    private Bitmap original;
    private Bitmap scaled;

    public ScaledBitmapPair(Bitmap original) {
        this.original = original;
        this.scaled = scaleBitmap(original, original.getHeight(),
                original.getWidth());
    }

    protected Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // An equal size yields a mutable copy instead of a rescale, using ARGB_8888 when the
        // source config is null.
        if(width == bitmap.getWidth() && height == bitmap.getHeight())
            return bitmap.copy(bitmap.getConfig() != null?bitmap.getConfig():Bitmap.Config.ARGB_8888, true);
        else
            return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    public final Bitmap getOriginal() {
        return original;
    }

    public final Bitmap getScaled() {
        return scaled;
    }

    public Bitmap pick(int width, int height, Bitmap dest) {
        // Returns null when neither bitmap has the requested size or the only match is dest.
        if (width == original.getWidth() && height == original.getHeight() && original != dest)
            return original;
        else if (width == scaled.getWidth() && height == scaled.getHeight() && scaled != dest)
            return scaled;
        else
            return null;
    }

    public void recycle() {
        // Fields are cleared so a second call does nothing and both getters then return null.
        if (original != null) {
            original.recycle();
            original = null;
        }
        
        if (scaled != null) {
            scaled.recycle();
            scaled = null;
        }
    }
}

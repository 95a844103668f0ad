/*
 * Holds two preallocated ARGB_8888 bitmaps, original and scaled, and hands one out for reuse
 * instead of allocating per load. pick prefers the scaled bitmap unless the caller already holds
 * it, then resizes the chosen one in place with Bitmap.reconfigure. scaleBitmap returns a fresh
 * blank bitmap of the requested size, and recycle does nothing, so the held bitmaps stay usable.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

public final class ReusableBitmapHolder extends ScaledBitmapPair
{
    @Override
    protected final Bitmap scaleBitmap(Bitmap bitmap, int scaledWidth, int scaledHeight)
    {
        return createBitmap(scaledWidth, scaledHeight);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final Bitmap pick(int width, int height, Bitmap reuseBitmap)
    {
        Bitmap bitmap = getScaled();

        // If the caller's reuse bitmap is the scaled one, the original is returned instead, so the
        // two sides do not share one buffer.
        if(reuseBitmap == bitmap)
        {
            bitmap = getOriginal();
        }

        // reconfigure only changes the dimensions inside the existing allocation. It throws
        // IllegalArgumentException when the new size needs more bytes than that allocation holds.
        if(bitmap.getWidth() != width || bitmap.getHeight() != height)
        {
            bitmap.reconfigure(width, height, bitmap.getConfig());
        }

        return bitmap;
    }

    @Override
    public final void recycle()
    {
        // ignored
    }

    private static Bitmap createBitmap(int width, int height)
    {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public ReusableBitmapHolder(int maxWidth, int maxHeight)
    {
        super(createBitmap(2048, maxHeight));
    }
}

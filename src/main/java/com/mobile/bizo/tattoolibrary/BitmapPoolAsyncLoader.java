/*
 * Decodes an image file straight into a Bitmap the caller supplies, instead of allocating a new
 * one. decodeSampled opens the file through the content resolver, and getBitmap treats the key as
 * the destination and passes it to BitmapHelper.loadBitmap together with reuseBitmap. put does
 * nothing, so the BitmapLoader base caches nothing loaded here. Failures leave as unchecked throws
 * of the original or a wrapped exception.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.BitmapHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapPoolAsyncLoader extends BitmapLoader
{
    private Bitmap reuseBitmap;

    public BitmapPoolAsyncLoader(Context context, Bitmap reuseBitmap)
    {
        super(context, 1);
        this.reuseBitmap = reuseBitmap;
    }

    /**
     * Left empty so the key bitmap that was decoded into is not stored by the base loader.
     */
    @Override
    protected final void put(Object key, Bitmap bm)
    {
        // ignore
    }

    @Override
    protected final Bitmap decodeSampled(final File file, Object key)
    {
        return getBitmap(new BitmapHelper.BitmapStreamObtainer()
        {
            @Override
            public InputStream openBitmapInputStream()
            {
                try
                {
                    return context.getContentResolver().openInputStream(Uri.fromFile(file));
                }
                catch (Throwable thr)
                {
                    // A checked exception from openInputStream, such as FileNotFoundException,
                    // escapes unchanged even though this method declares no checked exceptions.
                    throw rethrowUnchecked(thr);
                }
            }
        }, key);
    }

    private Bitmap getBitmap(BitmapHelper.BitmapStreamObtainer obtainer, Object key) {
        try {
            // The key must be the Bitmap to decode into. Any other type makes this cast throw
            // ClassCastException, which the outer catch rethrows as it is.
            Bitmap result = (Bitmap)key;

            try {
                BitmapHelper.loadBitmap(obtainer, result, reuseBitmap);
            } catch (Exception e) {
                // A decode failure is wrapped with a message here, and the outer catch then
                // rethrows it unchecked.
                throw new IOException("BitmapPoolAsyncLoader.getBitmap has failed", e);
            }

            return result;
        } catch(Throwable thr) {
            throw rethrowUnchecked(thr);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of erasure this cast is never checked at run time, so the Throwable leaves as it
        // is. The RuntimeException return type only lets callers write throw
        // rethrowUnchecked(...).
        throw (T) thrown;
    }
}

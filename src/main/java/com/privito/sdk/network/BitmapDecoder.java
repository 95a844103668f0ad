package com.privito.sdk.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.InputStream;

/**
 * Decodes a bitmap from a stream, one decode at a time across all threads.
 */
final class BitmapDecoder {

    private static final Object decodeLock = new Object();

    @Nullable
    static Bitmap decode(@NonNull final InputStream inputStream) {
        // A single global lock means that only one decode uses memory at a time.
        synchronized (decodeLock) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, null);
            } catch (final OutOfMemoryError ignored) {
                // ignore decoding the bitmap at this point, no need to throw an exception here.
            }
            return bitmap;
        }
    }
}

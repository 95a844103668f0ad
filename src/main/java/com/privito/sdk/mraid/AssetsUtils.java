/*
 * Reads a file bundled in the app's assets into one string, decoding its bytes as UTF-8. MRAIDView
 * uses it to load its bridge script.
 */
package com.privito.sdk.mraid;

import android.content.Context;

import com.privito.sdk.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

final class AssetsUtils {

    private AssetsUtils() {
    }

    /**
     * The text of an asset of the app, read as UTF-8.
     */
    static String read(Context context, String fileName) throws IOException {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            return new String(IoUtils.toByteArray(in), Charset.forName("UTF-8"));
        } finally {
            // The stream is closed whether reading succeeds or throws, and any IOException still
            // reaches the caller.
            IoUtils.closeQuietly(in);
        }
    }
}

/*
 * Request body held in memory; the String constructor first encodes text as UTF-8, so
 * Content-Length is the byte count. For example, "é" gives a length of 2, not 1.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteArrayBody extends Body {

    private final InputStream stream;
    private final byte[] content;

    public ByteArrayBody(@NonNull String content, @NonNull String contentType)
            throws UnsupportedEncodingException {
        this(content.getBytes("UTF-8"), contentType);
    }

    public ByteArrayBody(@NonNull byte[] content, @NonNull String contentType) {
        super(contentType, content.length);

        // The array is cloned, so later changes to the caller's array do not change what writeTo
        // sends.
        this.content = content.clone();
        this.stream = new ByteArrayInputStream(content);
    }

    @Override
    public void writeTo(@NonNull OutputStream out) throws IOException {
        out.write(content);
    }
}

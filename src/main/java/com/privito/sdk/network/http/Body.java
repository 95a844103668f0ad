/*
 * Abstract request payload that holds the content type and length HttpClient sends as the
 * Content-Type and Content-Length headers, while subclasses write the actual bytes through
 * writeTo.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Body {

    private final long contentLength;
    private final String contentType;

    public Body(@NonNull String contentType, long contentLength) {
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public abstract void writeTo(@NonNull OutputStream out) throws IOException;
}

/*
 * Builds a Content from a response status code and its open body stream; HttpClient closes that
 * stream right after this returns, so all data must be read here.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public interface ContentFactory<T> {
    @NonNull
    Content<T> createContent(int statusCode, @NonNull InputStream inputStream) throws IOException;
}

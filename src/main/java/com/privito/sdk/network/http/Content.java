/*
 * Holds a decoded response body of type T, which may be null.
 */
package com.privito.sdk.network.http;

import android.support.annotation.Nullable;

public interface Content<T> {
    @Nullable
    T get();
}

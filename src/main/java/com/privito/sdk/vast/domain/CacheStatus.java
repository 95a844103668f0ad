/*
 * Immutable record of a video file's cache state. The local URI is present only when the status
 * carries one.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Where a video file stands in the local cache: still to be loaded, loaded (with its local URI), or
 * failed.
 */
public class CacheStatus {

    public enum Status {
        LOADED,
        ERROR,
        IS_LOADING
    }

    @NonNull
    public final Status status;
    @Nullable
    public final String uri;

    /**
     * Leaves uri null; this suits IS_LOADING and ERROR, which have no local file.
     */
    public CacheStatus(@NonNull Status status) {
        this(status, null);
    }

    public CacheStatus(@NonNull Status status, @Nullable String uri) {
        this.status = status;
        this.uri = uri;
    }
}

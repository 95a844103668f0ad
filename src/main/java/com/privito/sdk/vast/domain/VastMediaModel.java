/*
 * Immutable description of the chosen video: URL, MIME type, pixel size and a CacheStatus. A new
 * model starts with IS_LOADING. To record a cache result, callers copy the model with newBuilder,
 * set a new status and build, which VastModel.Builder.setVastMediaModel wraps. getPlaybackUri then
 * switches from the remote URL to the cached one.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The video file picked for playback, and its cache status.
 */
public class VastMediaModel {

    @NonNull
    public final String mediaUrl;
    @Nullable
    public final String type;
    public final int width;
    public final int height;
    @NonNull
    public final CacheStatus cacheStatus;

    private VastMediaModel(Builder builder) {
        mediaUrl = builder.mediaUrl;
        type = builder.type;
        width = builder.width;
        height = builder.height;
        cacheStatus = builder.cacheStatus;
    }

    /**
     * True while the file still has to be cached, so someone must listen for the cache result.
     */
    public boolean isVastEventSubscriberRequired() {
        return cacheStatus.status == CacheStatus.Status.IS_LOADING;
    }

    /**
     * The URI to play: the cached file once loaded, else the remote URL.
     */
    @NonNull
    public String getPlaybackUri() {
        // A LOADED status without a uri still plays the remote URL, as do IS_LOADING and any other
        // status.
        return (cacheStatus.status == CacheStatus.Status.LOADED && cacheStatus.uri != null) ? cacheStatus.uri : mediaUrl;
    }

    public Builder newBuilder() {
        return new Builder(mediaUrl).setType(type).setSize(width, height).setCacheStatus(cacheStatus);
    }

    public static class Builder {

        private final String mediaUrl;
        private String type;
        private int width;
        private int height;
        /**
         * Default when no status is set, so isVastEventSubscriberRequired is true for a freshly
         * built model.
         */
        private CacheStatus cacheStatus = new CacheStatus(CacheStatus.Status.IS_LOADING);

        Builder(@NonNull String mediaUrl) {
            this.mediaUrl = mediaUrl;
        }

        Builder setType(String type) {
            this.type = type;
            return this;
        }

        Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setCacheStatus(@NonNull CacheStatus cacheStatus) {
            this.cacheStatus = cacheStatus;
            return this;
        }

        public VastMediaModel build() {
            return new VastMediaModel(this);
        }
    }
}

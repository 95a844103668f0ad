/*
 * Base for the creative types, holding the Creative element's id, sequence and adId. Its builder
 * sets these three values through chained setters. buildCreative passes them to the subclass
 * create(), which adds its own content and may decline by returning null.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The attributes of a Creative element that its Linear or CompanionAds child carries.
 */
abstract class BaseCreative {

    @Nullable
    final String id;
    @Nullable
    final Integer sequence;
    @Nullable
    final String adId;

    BaseCreative(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
        this.id = id;
        this.sequence = sequence;
        this.adId = adId;
    }

    abstract static class Builder {

        @Nullable
        private String id;
        @Nullable
        private Integer sequence;
        @Nullable
        private String adId;

        Builder() {
        }

        /**
         * Copy constructor that lets a built creative be turned back into a builder.
         */
        Builder(@NonNull BaseCreative creative) {
            id = creative.id;
            sequence = creative.sequence;
            adId = creative.adId;
        }

        Builder setId(@Nullable String id) {
            this.id = id;
            return self();
        }

        Builder setAdId(@Nullable String adId) {
            this.adId = adId;
            return self();
        }

        Builder setSequence(@Nullable Integer sequence) {
            this.sequence = sequence;
            return self();
        }

        @NonNull
        abstract Builder self();

        /**
         * Subclasses return null when they have no usable content.
         */
        @Nullable
        protected abstract BaseCreative create(@Nullable String id, @Nullable Integer sequence, @Nullable String adId);

        @Nullable
        BaseCreative buildCreative() {
            return create(id, sequence, adId);
        }
    }
}

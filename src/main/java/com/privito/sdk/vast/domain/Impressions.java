/*
 * Holds an unmodifiable copy of impression URLs. plus returns a new instance with this object's
 * URLs followed by the other's, keeping duplicates and leaving both inputs as they were.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Impression URLs of an ad, fired when the ad is shown.
 */
class Impressions {

    @NonNull
    final List<String> urls;

    Impressions(@NonNull List<String> urls) {
        this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
    }

    Impressions plus(@NonNull Impressions other) {
        final List<String> all = new ArrayList<>(urls);
        all.addAll(other.urls);
        return new Impressions(all);
    }
}

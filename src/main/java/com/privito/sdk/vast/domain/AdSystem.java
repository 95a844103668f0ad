/*
 * Immutable holder of the AdSystem name and version, either of which may be absent.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.Nullable;

/**
 * The AdSystem element: the name and version of the server that returned the ad.
 */
class AdSystem {

    /**
     * Used by BaseAd.Builder.buildAd when the ad had no AdSystem element.
     */
    static final AdSystem UNKNOWN = new AdSystem(null, null);

    @Nullable
    final String name;
    @Nullable
    final String version;

    AdSystem(@Nullable String name, @Nullable String version) {
        this.name = name;
        this.version = version;
    }
}

/*
 * Stand-in for Google Mobile Ads (the AdMob API before v20): no ad server is reached; every
 * request gets "no fill", delivered asynchronously on the main thread.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<? extends MediationAdapter>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        this.networkExtras = new HashMap<Class<? extends MediationAdapter>, Bundle>(builder.networkExtras);
    }

    public static final class Builder {
        private final Map<Class<? extends MediationAdapter>, Bundle> networkExtras = new HashMap<Class<? extends MediationAdapter>, Bundle>();

        public Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

/*
 * Turns a network's string configuration map into an immutable holder of the ad unit id. Builder
 * reads the "adunitid" key, and build() throws InvalidConfigurationException, naming the key and
 * value, when that value is null or empty.
 */
package com.privito.sdk.mediation.mopub;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.privito.sdk.mediation.InvalidConfigurationException;

import java.util.Map;

class Args {
    final String adUnitId;

    private Args(@NonNull String adUnitId) {
        this.adUnitId = adUnitId;
    }

    static class Builder {
        private static final String AD_UNIT_ID = "adunitid";

        private String adUnitId;

        Builder(@NonNull Map<String, String> args) {
            adUnitId = args.get(AD_UNIT_ID);
        }

        @NonNull
        Args build() throws InvalidConfigurationException {
            if (TextUtils.isEmpty(adUnitId)) {
                throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", AD_UNIT_ID, adUnitId));
            }
            return new Args(adUnitId);
        }
    }
}

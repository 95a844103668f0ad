/*
 * Turns a string-keyed settings map into an immutable app ID, location and app signature, and
 * rejects the configuration if any of the three is missing. The nested Builder reads the map once
 * in its constructor. build() then checks the values in a fixed order, so only the first empty
 * value is reported.
 */
package com.privito.sdk.mediation.chartboost;

import android.text.TextUtils;

import com.privito.sdk.mediation.InvalidConfigurationException;

import java.util.Map;

class Args {

    final String appId;
    final String location;
    final String appSignature;

    private Args(String appId, String location, String appSignature) {
        this.appId = appId;
        this.location = location;
        this.appSignature = appSignature;
    }

    static class Builder {

        private static final String APP_ID = "app_id";
        private static final String LOCATION = "location";
        private static final String SIGNATURE = "signature";

        private final String appId;
        private final String location;
        private final String appSignature;

        /**
         * Missing keys leave these fields null. Nothing is checked until build().
         */
        Builder(Map<String, String> settings) {
            this.appId = settings.get(APP_ID);
            this.location = settings.get(LOCATION);
            this.appSignature = settings.get(SIGNATURE);
        }

        /**
         * Checks app_id, then location, then signature. TextUtils.isEmpty treats both null and ""
         * as empty, so a map holding only app_id fails on location with the message "Illegal
         * parameter value location=[null]".
         */
        Args build() throws InvalidConfigurationException {
            if (TextUtils.isEmpty(appId)) {
                throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", APP_ID, appId));
            } else if (TextUtils.isEmpty(location)) {
                throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", LOCATION, location));
            } else if (TextUtils.isEmpty(appSignature)) {
                throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", SIGNATURE, appSignature));
            }
            return new Args(appId, location, appSignature);
        }

    }


}

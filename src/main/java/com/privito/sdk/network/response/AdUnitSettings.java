/*
 * Holds per-ad-unit timing and video options parsed from JSON; the builder fills defaults for
 * anything the reply left out.
 */
package com.privito.sdk.network.response;

import org.json.JSONObject;

public class AdUnitSettings {
    public final int refreshInterval;
    public final int delayInterval;
    public final boolean nativeVideoAllowed;

    public AdUnitSettings(int refreshInterval, int delayInterval, boolean nativeVideoAllowed) {
        this.refreshInterval = refreshInterval;
        this.delayInterval = delayInterval;
        this.nativeVideoAllowed = nativeVideoAllowed;
    }

    public static class AdUnitSettingsBuilder {
        private Integer refreshInterval;
        private Integer delayInterval;
        private Boolean nativeVideoAllowed;

        public AdUnitSettingsBuilder() {
            // do nothing
        }

        public AdUnitSettingsBuilder(JSONObject json) {
            // -1 marks an absent key, so an explicit -1 counts as missing: "delayInterval": -1
            // ends up as the default 0, while "refreshInterval": -1 stays -1, which is also its
            // default.
            if (json.optInt("refreshInterval", -1) != -1) {
                refreshInterval = json.optInt("refreshInterval");
            }

            if (json.optInt("delayInterval", -1) != -1) {
                delayInterval = json.optInt("delayInterval");
            }

            // optBoolean gives false when the key is missing or not a boolean, so after this
            // constructor the field is never null.
            nativeVideoAllowed = json.optBoolean("nativeVideoAllowed");
        }

        /**
         * Defaults: refresh -1, delay 0, native video off. Only the no-argument constructor leaves
         * fields null for these checks to fill.
         */
        public AdUnitSettings build() {
            if (refreshInterval == null) {
                refreshInterval = -1;
            }
            if (delayInterval == null) {
                delayInterval = 0;
            }
            if (nativeVideoAllowed == null) {
                nativeVideoAllowed = false;
            }
            return new AdUnitSettings(refreshInterval, delayInterval, nativeVideoAllowed);
        }
    }

}

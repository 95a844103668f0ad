/*
 * Visibility options plus the time a view must stay visible, built with defaults from optional
 * JSON settings.
 */
package com.privito.sdk.mediation;

import org.json.JSONObject;

public class ImpressionOptions extends VisibilityOptions {
    final long minTimeViewedMillis;

    ImpressionOptions(int minVisiblePercent, long minTimeViewedMillis) {
        super(minVisiblePercent);
        this.minTimeViewedMillis = minTimeViewedMillis;
    }

    public static class Builder {
        private Long checkingTime;
        private Integer minSquare;

        public Builder() {
        }

        public Builder(JSONObject configContainer) {
            // The -1 fallback marks an absent key, so only present values are kept and the fields
            // stay null otherwise.
            if (configContainer.optLong("checkingTime", -1) != -1) {
                this.checkingTime = configContainer.optLong("checkingTime");
            }

            if (configContainer.optInt("minSquare", -1) != -1) {
                this.minSquare = configContainer.optInt("minSquare");
            }
        }

        public ImpressionOptions build() {
            // Too small or missing values fall back: a checkingTime of 80 becomes 500 ms and a
            // minSquare of 0 becomes 50, which is passed on as the minimum visible percent.
            if (checkingTime == null || checkingTime < 100L) {
                checkingTime = 500L;
            }
            if (minSquare == null || minSquare <= 0) {
                minSquare = 50;
            }
            return new ImpressionOptions(minSquare, checkingTime);
        }
    }
}

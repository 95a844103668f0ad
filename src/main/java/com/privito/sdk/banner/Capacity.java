/*
 * Extends the inherited integer range with an optional cap on video items, parsed from an optional
 * "maxVideo" JSON field.
 */
package com.privito.sdk.banner;

import org.json.JSONObject;

public class Capacity extends IntRange {
    public final Integer maxVideo;

    public Capacity(Integer min, Integer max, Integer maxVideo) {
        super(min, max);
        this.maxVideo = maxVideo;
    }

    public static class Builder extends IntRange.Builder {
        private Integer maxVideo;

        public Builder(JSONObject json) {
            super(json);
            // -1 marks the field as absent, leaving maxVideo null.
            if (json.optInt("maxVideo", -1) != -1) {
                this.maxVideo = json.optInt("maxVideo");
            }
        }

        @Override
        public Capacity build() {
            super.build();
            // A zero or negative cap is normalised to null, which is the same as no cap.
            if (maxVideo != null && maxVideo <= 0) {
                maxVideo = null;
            }
            return new Capacity(min, max, maxVideo);
        }
    }
}

/*
 * Holds an optional minimum and maximum read from JSON. The builder keeps a key only when it is
 * present and not -1, and build turns any value at or below zero into null, so each bound is
 * either positive or absent.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class IntRange {
    public final Integer min;
    public final Integer max;

    protected IntRange(Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }

    public static class Builder {
        Integer min;
        Integer max;

        public Builder(JSONObject json) {
            if (json.optInt("min", -1) != -1) {
                min = json.optInt("min");
            }
            if (json.optInt("max", -1) != -1) {
                max = json.optInt("max");
            }
        }

        @NonNull
        public IntRange build() {
            if (min != null && min <= 0)
                min = null;
            if (max != null && max <= 0)
                max = null;
            return new IntRange(min, max);
        }
    }
}

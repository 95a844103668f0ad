/*
 * Holds optional capacity and TTL limits for an ad unit, built either empty or from a JSON pool
 * config through Builder.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class AdUnitLimits {

    @Nullable
    final IntRange capacity;
    @Nullable
    public final Long adUnitTtlMillis;

    protected AdUnitLimits(@Nullable IntRange capacity, @Nullable Long ttlMillis) {
        this.capacity = capacity;
        this.adUnitTtlMillis = ttlMillis;
    }

    public static class Builder {

        @Nullable
        protected IntRange.Builder capacity;
        @Nullable
        protected Long ttlMillis;

        public Builder() {
        }

        public Builder(@NonNull JSONObject adPoolConfig) {
            if (adPoolConfig.optJSONObject("capacity") != null) {
                capacity = new IntRange.Builder(adPoolConfig.optJSONObject("capacity"));
            }
            // A missing or non-numeric ttl yields the -1 fallback and leaves ttlMillis null;
            // seconds become milliseconds, so 30 gives 30000.
            if (adPoolConfig.optInt("ttl", -1) != -1) {
                ttlMillis = adPoolConfig.optInt("ttl") * 1000L;
            }
        }

        @NonNull
        public AdUnitLimits build() {
            // Other negative TTLs, such as -5 giving -5000, are dropped to null.
            if (ttlMillis != null && ttlMillis < 0) {
                ttlMillis = null;
            }

            return new AdUnitLimits(capacity != null ? capacity.build() : null, ttlMillis);
        }
    }
}

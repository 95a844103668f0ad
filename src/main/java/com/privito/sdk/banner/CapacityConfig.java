/*
 * Builds limits that pair an optional Capacity, parsed from a nested "capacity" object, with a ttl
 * in milliseconds. Both values are passed to the parent constructor, and the capacity is also kept
 * in capacity2.
 */
package com.privito.sdk.banner;

import org.json.JSONObject;

public class CapacityConfig extends AdUnitLimits {
    public final Capacity capacity2;

    public CapacityConfig(Capacity capacity, long ttlMillis) {
        super(capacity, ttlMillis);
        capacity2 = capacity;
    }

    public static class Builder extends AdUnitLimits.Builder {
        Capacity.Builder capacityBuilder;

        public Builder(JSONObject json) {
            super(json);
            if (json.optJSONObject("capacity") != null) {
                capacityBuilder = new Capacity.Builder(json.optJSONObject("capacity"));
            }
        }

        @Override
        public CapacityConfig build() {
            // A missing "capacity" object gives a null capacity, and a null ttlMillis from the
            // parent builder becomes 0.
            return new CapacityConfig(
                    capacityBuilder == null ? null : capacityBuilder.build(),
                    ttlMillis == null ? 0L : ttlMillis
            );
        }
    }
}

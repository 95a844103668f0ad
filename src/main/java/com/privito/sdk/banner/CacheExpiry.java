/*
 * Decides whether cached data is still fresh, either permanently or until a deadline fixed at
 * construction. The JSON Builder treats a missing "minutes" field as forever and otherwise
 * converts minutes to milliseconds. The plain Builder defaults to a zero delay and to not forever.
 */
package com.privito.sdk.banner;

import org.json.JSONObject;

public final class CacheExpiry {
    private final long delayMillis;
    private final boolean forever;
    private final long expiresAtMillis;

    private CacheExpiry(long delayMillis, boolean forever) {
        this.delayMillis = delayMillis;
        this.forever = forever;
        // A zero delay leaves the deadline at 0, so a non-forever expiry built with no delay is
        // inactive from the start.
        this.expiresAtMillis = delayMillis != 0
                ? System.currentTimeMillis() + delayMillis
                : 0L;
    }

    final boolean isActive() {
        return forever || expiresAtMillis > System.currentTimeMillis();
    }

    public static class Builder {
        private Long delayMillis;
        private Boolean forever;

        public Builder() {
        }

        public Builder(JSONObject origin) {
            forever = true;
            // -1 is the "absent" sentinel, so an explicit "minutes": -1 is also read as forever;
            // for example "minutes": 5 gives a delay of 300000 ms.
            if (origin.optInt("minutes", -1) != -1) {
                delayMillis = origin.optInt("minutes") * 60L * 1000L;
                forever = false;
            }
        }

        public Builder setDelayMillis(Long delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public Builder setForever(Boolean forever) {
            this.forever = forever;
            return this;
        }

        public CacheExpiry build() {
            if (delayMillis == null) {
                delayMillis = 0L;
            }
            if (forever == null) {
                forever = false;
            }
            return new CacheExpiry(delayMillis, forever);
        }
    }
}

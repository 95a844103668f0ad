/*
 * Parses a Cache-Control header into one absolute expiry time, read through getExpiration.
 */
package com.privito.sdk.utils;

import android.text.TextUtils;

/**
 * The expiry a Cache-Control header gives: max-age seconds from now, none for no-cache or no-store.
 */
public final class CacheControl {

    private final Long expiration;

    private CacheControl(Long expiration) {
        this.expiration = expiration;
    }

    /**
     * Absolute time in epoch millis, or null when the header sets none.
     */
    public Long getExpiration() {
        return expiration;
    }

    public static final class Builder {
        private final String header;

        public Builder(String header) {
            this.header = header;
        }

        public CacheControl build() {
            Long expiration = null;
            if (!TextUtils.isEmpty(header)) {
                // Directives are comma-separated and are matched after trimming and lowercasing,
                // so " Max-Age=60" is read.
                for (String directive : header.split(",")) {
                    final String d = directive.trim().toLowerCase();
                    if (d.equals("no-cache") || d.equals("no-store")) {
                        // no-cache or no-store anywhere ends parsing with no expiry, even when a
                        // max-age came before it.
                        return new CacheControl(null);
                    }
                    if (d.startsWith("max-age=")) {
                        // A value that is not a number is skipped, and any expiry found before it
                        // stays.
                        try {
                            // 8 is the length of "max-age=". Example: "public, max-age=60" gives
                            // now + 60000 ms, and a later max-age overrides an earlier one.
                            expiration = System.currentTimeMillis() + Long.parseLong(d.substring(8).trim()) * 1000L;
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
            }
            return new CacheControl(expiration);
        }
    }
}

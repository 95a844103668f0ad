/*
 * Describes one encryption key string together with an id, a TTL, an expiry and a keep deadline on
 * the uptime clock, a failure count and a count of sampled signal bytes. Keys are saved to
 * SharedPreferences under a prefix and read back through EncryptionKeyBuilder, which also copies
 * existing keys for changes. The builder's build gives null when the key string is empty, and
 * otherwise fills each missing field with a default. Expiry and keep checks compare against
 * SystemClock.uptimeMillis, so all deadlines are relative to the current boot.
 */
package com.privito.sdk.insights;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class EncryptionKey {

    final String key;
    final String id;
    final long ttlMillis;
    final long expiredMillis;
    final long keepMillis;
    final int numFailures;
    final long signalSampleBytes;

    EncryptionKey(String key, String id, long ttlMillis, long expiredMillis, long keepMillis, int numFailures,
                  long signalSampleBytes) {
        this.key = key;
        this.id = id;
        this.ttlMillis = ttlMillis;
        this.expiredMillis = expiredMillis;
        this.keepMillis = keepMillis;
        this.numFailures = numFailures;
        this.signalSampleBytes = signalSampleBytes;
    }

    /**
     * Lists the seven preference names that save writes; removeKeys relies on it, so the list and
     * save must name the same fields.
     */
    static void addKeys(String prefix, List<String> keys) {
        keys.add(prefix + ".key");
        keys.add(prefix + ".id");
        keys.add(prefix + ".ttl");
        keys.add(prefix + ".expired");
        keys.add(prefix + ".keep");
        keys.add(prefix + ".numFailures");
        keys.add(prefix + ".signalSampleBytes");
    }

    static void removeKeys(SharedPreferences.Editor editor, String prefix) {
        List<String> keys = new ArrayList<>();
        addKeys(prefix, keys);

        for (String key : keys) {
            editor.remove(key);
        }
    }

    void save(SharedPreferences.Editor preferences, String prefix) {
        preferences
            .putString(prefix + ".key", key)
            .putString(prefix + ".id", id)
            .putLong(prefix + ".ttl", ttlMillis)
            .putLong(prefix + ".expired", expiredMillis)
            .putLong(prefix + ".keep", keepMillis)
            .putInt(prefix + ".numFailures", numFailures)
            .putLong(prefix + ".signalSampleBytes", signalSampleBytes);
    }

    boolean isExpired() {
        // Uptime resets at reboot, so an expiry more than one backoff window ahead counts as passed.
        long now = SystemClock.uptimeMillis();
        return expiredMillis <= now || expiredMillis - new Backoff(numFailures, ttlMillis).delayMillis() > now;
    }

    /**
     * Remaining time until expiry, never negative; 0 when isExpired reports true, including the
     * case of an expiry carried over from before a reboot.
     */
    long getExpiryDelay() {
        return isExpired() ? 0L : expiredMillis - SystemClock.uptimeMillis();
    }

    /**
     * The deadline itself still counts as kept. With the default keepMillis of 0, this is false
     * once uptime has passed 0.
     */
    public boolean isKept() {
        return keepMillis >= SystemClock.uptimeMillis();
    }

    /**
     * Remaining keep time, clamped to 0 once the deadline has passed.
     */
    long getKeepDelay() {
        return Math.max(0L, keepMillis - SystemClock.uptimeMillis());
    }

    EncryptionKey.EncryptionKeyBuilder toBuilder() {
        return new EncryptionKey.EncryptionKeyBuilder(this);
    }

    static class EncryptionKeyBuilder {

        private String key;
        private String id;
        private Long ttlMillis;
        private Long expiredMillis;
        private Long keepMillis;
        private Integer numFailures;
        private Long signalSampleBytes;

        /**
         * Fields missing from the preferences stay null so build can default them, while stored
         * zeros are kept as real values.
         */
        EncryptionKeyBuilder(SharedPreferences preferences, String prefix) {
            key = preferences.getString(prefix + ".key", null);
            id = preferences.getString(prefix + ".id", null);
            if (preferences.contains(prefix + ".ttl")) {
                ttlMillis = preferences.getLong(prefix + ".ttl", 0L);
            }
            if (preferences.contains(prefix + ".expired")) {
                expiredMillis = preferences.getLong(prefix + ".expired", 0L);
            }
            if (preferences.contains(prefix + ".keep")) {
                keepMillis = preferences.getLong(prefix + ".keep", 0L);
            }
            if (preferences.contains(prefix + ".numFailures")) {
                numFailures = preferences.getInt(prefix + ".numFailures", 0);
            }
            if (preferences.contains(prefix + ".signalSampleBytes")) {
                signalSampleBytes = preferences.getLong(prefix + ".signalSampleBytes", 0L);
            }
        }

        /**
         * Copies every field, so a key rebuilt without changes keeps its id, expiry and counters.
         */
        private EncryptionKeyBuilder(EncryptionKey encryptionKey) {
            key = encryptionKey.key;
            id = encryptionKey.id;
            ttlMillis = encryptionKey.ttlMillis;
            expiredMillis = encryptionKey.expiredMillis;
            keepMillis = encryptionKey.keepMillis;
            numFailures = encryptionKey.numFailures;
            signalSampleBytes = encryptionKey.signalSampleBytes;
        }

        EncryptionKeyBuilder() {
        }

        public EncryptionKeyBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        EncryptionKey.EncryptionKeyBuilder setId(String id) {
            this.id = id;
            return this;
        }

        EncryptionKey.EncryptionKeyBuilder setExpiredMillis(Long expiredMillis) {
            this.expiredMillis = expiredMillis;
            return this;
        }

        EncryptionKey.EncryptionKeyBuilder setKeepMillis(Long keepMillis) {
            this.keepMillis = keepMillis;
            return this;
        }

        EncryptionKey.EncryptionKeyBuilder setTtlMillis(Long ttlMillis) {
            this.ttlMillis = ttlMillis;
            return this;
        }

        EncryptionKey.EncryptionKeyBuilder setNumFailures(Integer numFailures) {
            this.numFailures = numFailures;
            return this;
        }

        EncryptionKey.EncryptionKeyBuilder setSignalSampleBytes(Long signalSampleBytes) {
            this.signalSampleBytes = signalSampleBytes;
            return this;
        }

        /**
         * Writes each default back into the builder's fields, so building twice gives the same id
         * and expiry. An empty key string gives null and no defaults are filled.
         */
        public EncryptionKey build() {
            EncryptionKey key;
            if (TextUtils.isEmpty(this.key)) {
                key = null;
            } else {
                if (TextUtils.isEmpty(id)) {
                    id = UUID.randomUUID().toString();
                }
                if (ttlMillis == null || ttlMillis <= 0L) {
                    // A TTL of zero or less falls back to one day, 86400000 ms.
                    ttlMillis = 24 * 60 * 60 * 1000L;
                }
                if (expiredMillis == null) {
                    // For example, at uptime 10000 with the default TTL, the expiry becomes
                    // 86410000.
                    expiredMillis = SystemClock.uptimeMillis() + ttlMillis;
                }
                if (keepMillis == null) {
                    keepMillis = 0L;
                }
                if (numFailures == null) {
                    numFailures = 0;
                }
                if (signalSampleBytes == null) {
                    signalSampleBytes = 0L;
                }
                key = new EncryptionKey(
                    this.key,
                    id,
                    ttlMillis,
                    expiredMillis,
                    keepMillis,
                    numFailures,
                    signalSampleBytes
                );
            }
            return key;
        }
    }
}

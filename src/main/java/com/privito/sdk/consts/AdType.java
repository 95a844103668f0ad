/*
 * Lists the ad formats the SDK handles, each with a time-to-live in milliseconds and minimum and
 * maximum ad pool sizes, supplied by per-constant overrides of the abstract accessors. Each
 * constant also carries a serialized name that toString returns, while parse matches constants by
 * their Java name, so the two naming schemes are separate.
 */
package com.privito.sdk.consts;

public enum AdType {

    BANNER("STANDARD") {
        @Override
        public final long ttlMillis() {
            return 30_000L;
        }

        @Override
        public final int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public final int adPoolMaxCapacity() {
            return 1;
        }
    },

    INTERSTITIAL("FULLSCREEN") {
        @Override
        public final long ttlMillis() {
            return 60_000L;
        }

        @Override
        public final int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public final int adPoolMaxCapacity() {
            return 1;
        }
    },

    VIDEO("VIDEO") {
        @Override
        public final long ttlMillis() {
            // Ten minutes: 10 * 60,000 = 600,000 ms.
            return 10 * 60_000L;
        }

        @Override
        public final int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public final int adPoolMaxCapacity() {
            return 1;
        }
    },

    NATIVE("NATIVE") {
        @Override
        public final long ttlMillis() {
            // Thirty minutes, 1,800,000 ms, the longest time-to-live of the four formats.
            return 30 * 60_000L;
        }

        @Override
        public final int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public final int adPoolMaxCapacity() {
            return 1;
        }
    };

    public abstract long ttlMillis();

    public abstract int adPoolMinCapacity();

    public abstract int adPoolMaxCapacity();

    final String serializedName;

    AdType(String serializedName) {
        this.serializedName = serializedName;
    }

    /**
     * Case-insensitive match on the constant name, not the serialized name: parse("banner") gives
     * BANNER, whose toString() is "STANDARD", while parse("STANDARD") finds nothing. Unknown or
     * null input returns null, since equalsIgnoreCase(null) is false.
     */
    public static AdType parse(String name) {
        for (AdType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return serializedName;
    }
}

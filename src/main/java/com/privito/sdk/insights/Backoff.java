/*
 * Worked out from an attempt number and a base alone; Configuration.isExpired uses it with the
 * failure count and the TTL.
 */
package com.privito.sdk.insights;

/**
 * Wait before the next try after failures: the base doubles with each failed attempt, up to a cap.
 */
class Backoff {

    private static final long DEFAULT_BASE_MILLIS = 60_000L;
    private static final int MAX_DOUBLINGS = 6;
    private static final long MAX_DELAY_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private final int attempt;
    private final long baseMillis;

    Backoff(int attempt, long baseMillis) {
        this.attempt = attempt;
        this.baseMillis = baseMillis;
    }

    long delayMillis() {
        final long base = baseMillis > 0 ? baseMillis : DEFAULT_BASE_MILLIS;
        final int doublings = Math.min(Math.max(attempt - 1, 0), MAX_DOUBLINGS);
        // With base 60000, attempt 3 gives 2 doublings and 240000 ms, while attempt 10 stops at 6
        // doublings and 3840000 ms; the seven-day cap of 604800000 only lowers results, and a base
        // above it is returned unchanged.
        return Math.min(base << doublings, Math.max(base, MAX_DELAY_MILLIS));
    }
}

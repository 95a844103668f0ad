package com.nornera.android.ads;

/**
 * Why an ad request gave no ad.
 */
public enum AdError {

    /**
     * The server had no ad for the request.
     */
    NO_FILL("No fill"),
    /**
     * The SDK was not initialised with an ads key, or the request has no ad unit id.
     */
    INVALID_REQUEST("Invalid request"),
    /**
     * The server could not be reached.
     */
    NETWORK_ERROR("Network error"),
    /**
     * The server answered with an error.
     */
    SERVER_ERROR("Server error"),
    /**
     * The ad the server sent could not be read or shown.
     */
    INVALID_AD("Invalid ad");

    private final String mValue;

    AdError(String value) {
        mValue = value;
    }

    public final String getValue() {
        return mValue;
    }

    @Override
    public final String toString() {
        return mValue;
    }
}

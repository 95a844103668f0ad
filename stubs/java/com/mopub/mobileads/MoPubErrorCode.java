/*
 * Stand-in for the MoPub SDK's ad error codes (com.mopub.mobileads.MoPubErrorCode).
 */
package com.mopub.mobileads;

/**
 * Only three codes; the SDK's enum has many more, such as NETWORK_TIMEOUT.
 */
public enum MoPubErrorCode {
    NETWORK_NO_FILL,
    VIDEO_NOT_AVAILABLE,
    INTERNAL_ERROR
}

/*
 * Stand-in for the MoPub SDK's native error codes (com.mopub.nativeads.NativeErrorCode).
 */
package com.mopub.nativeads;

/**
 * Only three of the SDK's native error codes.
 */
public enum NativeErrorCode {
    EMPTY_AD_RESPONSE,
    NETWORK_NO_FILL,
    NATIVE_RENDERER_CONFIGURATION_ERROR
}

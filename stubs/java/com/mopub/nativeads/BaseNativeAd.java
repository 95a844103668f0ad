/*
 * Stand-in for the MoPub SDK's base of native ads (com.mopub.nativeads.BaseNativeAd).
 */
package com.mopub.nativeads;

/**
 * Empty here; the SDK's class declares prepare, clear and destroy.
 */
public abstract class BaseNativeAd {
}

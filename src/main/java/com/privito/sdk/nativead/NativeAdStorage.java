/*
 * Pools native ads on top of AdPool. Adds and removals run under this object's lock, and ads that
 * AdPool releases are destroyed. put casts its argument to TrackedNativeAd and remove casts its
 * result to NativeAd, so a different type throws ClassCastException.
 */
package com.privito.sdk.nativead;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.AdPool;

@SuppressWarnings("WeakerAccess")
class NativeAdStorage extends AdPool {

    @Override
    protected Ad put(Ad ad) {
        return getNativeAd((TrackedNativeAd) ad);
    }

    @Override
    protected Ad remove(String adUnitId) {
        return getNativeAdByUnitId(adUnitId);
    }

    @Override
    protected void release(Ad ad) {
        destroyNativeAd((NativeAd) ad);
    }

    synchronized protected NativeAd getNativeAd(TrackedNativeAd trackedNativeAd) {
        return (NativeAd) super.put(trackedNativeAd);
    }

    synchronized protected NativeAd getNativeAdByUnitId(String adUnitId) {
        return (NativeAd) super.remove(adUnitId);
    }

    protected void destroyNativeAd(NativeAd nativeAd) {
        nativeAd.destroy();
    }

}

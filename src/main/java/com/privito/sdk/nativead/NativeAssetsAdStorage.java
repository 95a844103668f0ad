/*
 * Pools asset-only native ads on top of AdPool, casting to the native assets types on the way in
 * and out. Unlike NativeAdStorage, put and remove are public. Both run under this object's lock,
 * and ads that AdPool releases are destroyed.
 */
package com.privito.sdk.nativead;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.AdPool;

class NativeAssetsAdStorage extends AdPool {

    @Override
    public Ad put(Ad ad) {
        return getNativeAssetsAd((TrackedNativeAssetsAd) ad);
    }

    @Override
    public Ad remove(String adUnitId) {
        return getNativeAssetsAdByUnitId(adUnitId);
    }

    @Override
    protected void release(Ad ad) {
        destroyNativeAssetsAd((NativeAssetsAd) ad);
    }

    protected void destroyNativeAssetsAd(NativeAssetsAd nativeAssetsAd) {
        nativeAssetsAd.destroy();
    }

    synchronized public NativeAssetsAd getNativeAssetsAd(TrackedNativeAssetsAd trackedNativeAssetsAd) {
        return (NativeAssetsAd) super.put(trackedNativeAssetsAd);
    }

    synchronized public NativeAssetsAd getNativeAssetsAdByUnitId(String adUnitId) {
        return (NativeAssetsAd) super.remove(adUnitId);
    }

}

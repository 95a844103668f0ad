/*
 * Caches video ads by ad unit id. The base put and remove go through synchronized methods that
 * cast their results to VideoAd.
 */
package com.privito.sdk.video;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.DestroyAdDispatcher;

class VideoAdCache extends DestroyAdDispatcher {

    @Override
    protected Ad put(Ad ad) {
        // The cast requires a VideoAdWrapper, and any other Ad throws ClassCastException.
        return getOrAddAd((VideoAdWrapper) ad);
    }

    @Override
    protected Ad remove(String adUnitId) {
        return findAd(adUnitId);
    }

    protected synchronized VideoAd getOrAddAd(VideoAdWrapper newAd) {
        return (VideoAd) super.put(newAd);
    }

    protected synchronized VideoAd findAd(String adUnitId) {
        return (VideoAd) super.remove(adUnitId);
    }
}

package com.privito.sdk.banner;

/**
 * getAd is synchronized so lookups from different threads are serialized.
 */
class BannerAdProvider extends DestroyAdDispatcher<BannerAd, BannerAdWrapper> {

    @Override
    public synchronized BannerAd getAd(BannerAdWrapper activityTracker) {
        return super.getAd(activityTracker);
    }

}

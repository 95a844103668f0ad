package com.privito.sdk.banner;

/**
 * put is synchronized so lookups from different threads are serialized.
 */
class BannerAdProvider extends DestroyAdDispatcher<BannerAd, BannerAdWrapper> {

    @Override
    public synchronized BannerAd put(BannerAdWrapper activityTracker) {
        return super.put(activityTracker);
    }

}

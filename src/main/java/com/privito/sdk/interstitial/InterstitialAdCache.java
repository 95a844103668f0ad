package com.privito.sdk.interstitial;

import com.privito.sdk.banner.DestroyAdDispatcher;

class InterstitialAdCache extends DestroyAdDispatcher<InterstitialAd, InterstitialAdWrapper> {
    @Override
    public synchronized InterstitialAd acquire(InterstitialAdWrapper ad) {
        return super.acquire(ad);
    }
}

/*
 * Ad cache for interstitial wrappers whose put is synchronized, so concurrent inserts are
 * serialized.
 */
package com.privito.sdk.interstitial;

import com.privito.sdk.banner.DestroyAdDispatcher;

class InterstitialAdCache extends DestroyAdDispatcher<InterstitialAd, InterstitialAdWrapper> {
    @Override
    public synchronized InterstitialAd put(InterstitialAdWrapper ad) {
        return super.put(ad);
    }
}

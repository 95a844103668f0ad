/*
 * Wraps an InterstitialAd, and each interstitial-specific call is passed directly to the wrapped
 * ad. The cache handed in at construction goes to the AdWrapper base class, which handles
 * everything this class does not override.
 */
package com.privito.sdk.interstitial;

import com.privito.sdk.banner.AdWrapper;
import com.privito.sdk.listeners.InterstitialAdCallback;

class InterstitialAdWrapper extends AdWrapper<InterstitialAd> implements InterstitialAd {
    InterstitialAdWrapper(InterstitialAd ad, InterstitialAdCache adSource) {
        super(ad, adSource);
    }

    @Override
    public void showAd() {
        ad.showAd();
    }

    @Override
    public void reloadAndShowAd() {
        ad.reloadAndShowAd();
    }

    @Override
    public void reloadAndShowAdWithDelay() {
        ad.reloadAndShowAdWithDelay();
    }

    @Override
    public InterstitialAdCallback getCallback() {
        return ad.getCallback();
    }

    @Override
    public void setCallback(InterstitialAdCallback callback) {
        ad.setCallback(callback);
    }
}

/*
 * Receives an InterstitialAd's load, show and click events; every method is empty, so a host
 * overrides only the ones it needs.
 */
package com.nornera.android.ads.interstitial;

import com.nornera.android.ads.AdError;

/**
 * Callbacks of an {@link InterstitialAd}; override the ones needed.
 */
public abstract class InterstitialAdListener {

    /**
     * The ad is loaded; show() can be called.
     */
    public void onAdReady(InterstitialAd interstitialAd) {
    }

    /**
     * The latest load gave no ad; show() still shows an earlier ad if one is loaded and unshown.
     */
    public void onAdError(InterstitialAd interstitialAd, AdError adError) {
    }

    /**
     * Called by show() right after the dialog appears.
     */
    public void onAdOpened(InterstitialAd interstitialAd) {
    }

    /**
     * Called when the dialog is dismissed; a new loadAd is needed before the next show().
     */
    public void onAdClosed(InterstitialAd interstitialAd) {
    }

    /**
     * The user clicked the ad and its destination was opened outside the app.
     */
    public void onAdLeftApplication(InterstitialAd interstitialAd) {
    }
}

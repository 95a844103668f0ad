package com.privito.sdk.listeners;

import android.support.annotation.Keep;

import com.privito.sdk.interstitial.InterstitialAd;
import com.privito.sdk.mediation.ResponseStatus;

/**
 * Interface describes callback for interstitial ad events.
 */
@Keep
public interface InterstitialAdCallback {

    /**
     * Called on Ad load error.
     * @param ad that describes failed ad
     * @param responseStatus that describes error status.
     */
    void onAdFailed(InterstitialAd ad, ResponseStatus responseStatus);

    /**
     * Called on ad successfully loaded
     * @param ad that loaded
     */
    void onAdLoaded(InterstitialAd ad);

    /**
     * Called when an interstitial view is dismissed.
     * @param ad that dismissed interstitial view
     */
    void onAdClosed(InterstitialAd ad);

    /**
     * Called when an interstitial view is clicked.
     * @param ad that clicked interstitial view
     */
    void onAdClicked(InterstitialAd ad);

    /**
     * Called when an interstitial view is presented onscreen.
     * @param ad that presents interstitial view
     */
    void onAdOpened(InterstitialAd ad);
}

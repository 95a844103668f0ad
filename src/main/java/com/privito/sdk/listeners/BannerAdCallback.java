package com.privito.sdk.listeners;

import android.support.annotation.Keep;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.mediation.ResponseStatus;

/**
 * Interface describes callback for banner ad events.
 */
@Keep
public interface BannerAdCallback {
    /**
     * Called on Ad load error.
     * @param ad that describes failed ad
     * @param responseStatus that describes error status.
     */
    void onAdFailed(BannerAd ad, ResponseStatus responseStatus);

    /**
     * Called on ad successfully loaded
     * @param ad that loaded
     */
    void onAdLoaded(BannerAd ad);

    /**
     * Called when the ad is clicked.
     * @param ad that was clicked
     */
    void onAdClicked(BannerAd ad);

    /**
     * Called when the ad is opened.
     * @param ad that was opened
     */
    void onAdOpened(BannerAd ad);

    /**
     * Called when the ad is closed.
     * @param ad that was closed
     */
    void onAdClosed(BannerAd ad);
}

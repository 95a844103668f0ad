package com.privito.sdk.listeners;

import android.support.annotation.Keep;

import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.NativeAd;

/**
 * Interface describes callback for native ad events.
 */
@Keep
public interface NativeAdCallback {
    /**
     * Called on ad successfully loaded
     * @param ad that loaded
     */
    void onAdLoaded(NativeAd ad);

    /**
     * Called on Ad failed
     * @param ad that failed
     * @param reason - failure reason.
     */
    void onAdFailed(NativeAd ad, ResponseStatus reason);

    /**
     * Called when the ad is opened.
     * @param ad that was opened
     */
    void onAdOpened(NativeAd ad);

    /**
     * Called when the ad is closed.
     * @param ad that was closed
     */
    void onAdClosed(NativeAd ad);

    /**
     * Called when an native view is clicked.
     * @param ad that was clicked
     */
    void onAdClicked(NativeAd ad);
    /**
     * Called when the ad is completed.
     * @param ad that completed
     */
    void onAdCompleted(NativeAd ad);
}

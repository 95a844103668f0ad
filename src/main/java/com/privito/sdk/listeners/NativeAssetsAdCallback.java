package com.privito.sdk.listeners;

import android.support.annotation.Keep;

import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.NativeAssetsAd;
import com.privito.sdk.nativead.model.NativeAssets;

/**
 * Interface describes callback for native ad assets events.
 */
@Keep
public interface NativeAssetsAdCallback {

    /**
     * Called on ad successfully loaded
     * @param ad that loaded
     * @param nativeAssets - assets for native ad.
     */
    void onAdLoaded(NativeAssetsAd ad, NativeAssets nativeAssets);

    /**
     * Called on Ad failed
     * @param ad that failed
     * @param reason - failure reason.
     */
    void onAdFailed(NativeAssetsAd ad, ResponseStatus reason);

    /**
     * Called when an native view is clicked.
     * @param ad that clicked
     */
    void onAdClicked(NativeAssetsAd ad);

    /**
     * Called when the ad is opened.
     * @param ad that was opened
     */
    void onAdOpened(NativeAssetsAd ad);
}

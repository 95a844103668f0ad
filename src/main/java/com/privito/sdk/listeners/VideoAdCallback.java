package com.privito.sdk.listeners;

import android.support.annotation.Keep;

import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.video.VideoAd;

/**
 * Interface describes callback for video ad events.
 */
@Keep
public interface VideoAdCallback {
    /**
     * Called on ad successfully loaded
     * @param ad that loaded
     */
    void onAdLoaded(VideoAd ad);

    /**
     * Called on Ad failed
     * @param ad that failed
     * @param reason - failure reason.
     */
    void onAdFailed(VideoAd ad, ResponseStatus reason);

    /**
     * Called when the video ad is opened.
     * @param ad that was opened
     */
    void onAdOpened(VideoAd ad);

    /**
     * Called when the video ad is closed.
     * @param ad that was closed
     */
    void onAdClosed(VideoAd ad);

    /**
     * Called when the video ad is clicked.
     * @param ad that was clicked
     */
    void onAdClicked(VideoAd ad);

    /**
     * Called when the video ad is completed.
     * @param ad whose video impression completed
     */
    void onAdCompleted(VideoAd ad);
}

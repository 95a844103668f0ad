/*
 * Contract for a full-screen VAST video ad that can be loaded, shown and reported on through a
 * callback.
 */
package com.privito.sdk.video;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.LifecycleCallback;
import com.privito.sdk.listeners.VideoAdCallback;

/**
 * A full-screen VAST video ad: loaded with reloadAd, shown with showAd once ready.
 */
public interface VideoAd extends Ad, LifecycleCallback {

    void reloadAndShowAd();

    void showAd();

    void setCallback(VideoAdCallback adCallback);

    boolean isCloseButtonEnabled();
}

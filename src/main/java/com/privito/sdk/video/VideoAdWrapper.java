/*
 * Forwards every VideoAd call to a wrapped ad. On activity destruction it also takes that ad
 * unit's entry out of the VideoAdCache it was created with.
 */
package com.privito.sdk.video;

import android.content.Context;

import com.privito.sdk.listeners.VideoAdCallback;

class VideoAdWrapper implements VideoAd {
    private final VideoAd ad;
    protected final VideoAdCache adSource;

    VideoAdWrapper(VideoAd ad, VideoAdCache adSource) {
        this.ad = ad;
        this.adSource = adSource;
    }

    @Override
    public void onActivityResumed() {
        ad.onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        ad.onActivityPaused();
    }

    @Override
    public void onActivityDestroyed() {
        ad.onActivityDestroyed();
        // Runs after the wrapped ad is destroyed. findAd forwards to the cache's base remove for
        // this ad unit id, so the destroyed ad is dropped from the cache.
        adSource.findAd(ad.getAdUnitId());
    }

    @Override
    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    @Override
    public Context getContext() {
        return ad.getContext();
    }

    @Override
    public void reloadAd() {
        ad.reloadAd();
    }

    @Override
    public void reloadAndShowAd() {
        ad.reloadAndShowAd();
    }

    @Override
    public void showAd() {
        ad.showAd();
    }

    @Override
    public boolean isReady() {
        return ad.isReady();
    }

    @Override
    public void setCallback(VideoAdCallback adCallback) {
        ad.setCallback(adCallback);
    }

    @Override
    public boolean isCloseButtonEnabled() {
        return ad.isCloseButtonEnabled();
    }
}

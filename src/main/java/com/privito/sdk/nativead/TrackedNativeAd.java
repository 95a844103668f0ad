/*
 * Wraps a NativeAd and passes each call through to it unchanged, except destroy. That method
 * destroys the wrapped ad and then removes its ad unit id from the NativeAdStorage given to the
 * constructor. Activity pause and resume are also forwarded, so the wrapper can take those
 * callbacks for the wrapped ad.
 */
package com.privito.sdk.nativead;

import android.content.Context;

import com.privito.sdk.banner.ActivityPausedCallback;
import com.privito.sdk.banner.ActivityResumedCallback;
import com.privito.sdk.listeners.NativeAdCallback;

class TrackedNativeAd implements ActivityPausedCallback, ActivityResumedCallback, NativeAd {

    private final NativeAd ad;
    private final NativeAdStorage adSource;

    TrackedNativeAd(NativeAd ad, NativeAdStorage adSource) {
        this.ad = ad;
        this.adSource = adSource;
    }

    @Override
    public void onActivityPaused() {
        ad.onActivityPaused();
    }

    @Override
    public void onActivityResumed() {
        ad.onActivityResumed();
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
    public boolean isReady() {
        return ad.isReady();
    }

    @Override
    public void renderAdView(NativeAdView adView) {
        ad.renderAdView(adView);
    }

    @Override
    public NativeAdView renderAdView() {
        return ad.renderAdView();
    }

    @Override
    public void setCallback(NativeAdCallback callback) {
        ad.setCallback(callback);
    }

    @Override
    public NativeAdCallback getCallback() {
        return ad.getCallback();
    }

    @Override
    public NativeAdView getAdView() {
        return ad.getAdView();
    }

    @Override
    public void destroy() {
        ad.destroy();
        // The unit id is read after the wrapped ad has been destroyed, so getAdUnitId must still
        // return it at that point for the storage entry to be removed.
        adSource.remove(ad.getAdUnitId());
    }

}

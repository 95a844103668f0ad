/*
 * Banner-specific wrapper that forwards auto-refresh, callback, container and size calls to the
 * wrapped banner, while AdWrapper handles the shared Ad methods, lifecycle forwarding and pool
 * removal on activity destruction.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;

class BannerAdWrapper extends AdWrapper<BannerAd> implements BannerAd {

    /**
     * The pool reference is what onActivityDestroyed uses to drop this unit's entry.
     */
    BannerAdWrapper(BannerAd ad, AdPool<BannerAd, ? extends BannerAd> adSource) {
        super(ad, adSource);
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        return ad.isAutoRefreshEnabled();
    }

    @Override
    public void setAutoRefreshEnabled(boolean isAutoRefreshEnabled) {
        ad.setAutoRefreshEnabled(isAutoRefreshEnabled);
    }

    @Nullable
    @Override
    public BannerAdCallback getCallback() {
        return ad.getCallback();
    }

    @Override
    public void setCallback(@Nullable BannerAdCallback callback) {
        ad.setCallback(callback);
    }

    @NonNull
    @Override
    public ViewGroup getContainerView() {
        return ad.getContainerView();
    }

    @NonNull
    @Override
    public BannerSize getBannerSize() {
        return ad.getBannerSize();
    }
}

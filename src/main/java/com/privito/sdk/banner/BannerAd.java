/*
 * Extends Ad and LifecycleCallback, adding a switch for auto-refresh, a callback that may be null,
 * a container that is never null and a fixed banner size.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;

/**
 * A banner shown in a container view of the app, reloaded by itself while auto-refresh is on.
 */
public interface BannerAd extends Ad, LifecycleCallback {

    boolean isAutoRefreshEnabled();

    void setAutoRefreshEnabled(boolean enable);

    @Nullable
    BannerAdCallback getCallback();

    void setCallback(@Nullable BannerAdCallback callback);

    @NonNull
    ViewGroup getContainerView();

    BannerSize getBannerSize();
}

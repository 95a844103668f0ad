/*
 * Delegates the Ad contract and activity lifecycle events to a wrapped ad, and ties that ad's
 * removal from its pool to activity destruction. Each lifecycle call casts the wrapped ad to the
 * matching callback interface.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class AdWrapper<T extends Ad & LifecycleCallback> implements Ad, LifecycleCallback {

    @NonNull
    protected final T ad;
    @NonNull
    protected final AdPool<? extends T, ? extends T> adSource;

    public AdWrapper(@NonNull T ad, @NonNull AdPool<T, ? extends T> adSource) {
        this.ad = ad;
        this.adSource = adSource;
    }

    @Override
    @NonNull
    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    @Override
    @NonNull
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
    public void onActivityResumed() {
        ((ActivityResumedCallback) ad).onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        ((ActivityPausedCallback) ad).onActivityPaused();
    }

    /**
     * Forwards destruction first, then drops the pool entry for this unit id so a later lookup
     * does not return the destroyed ad.
     */
    @Override
    public void onActivityDestroyed() {
        ((ActivityDestroyedCallback) ad).onActivityDestroyed();
        adSource.remove(ad.getAdUnitId());
    }
}

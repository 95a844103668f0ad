/*
 * Wraps a NativeAssetsAd and passes every call, including view registration and unregistration,
 * straight to it. The only extra behaviour is in destroy, which destroys the wrapped ad and then
 * removes its ad unit id from the NativeAssetsAdStorage given to the constructor.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.view.View;

import com.privito.sdk.listeners.NativeAssetsAdCallback;

import java.util.Collection;

class TrackedNativeAssetsAd implements NativeAssetsAd {

    private final NativeAssetsAd ad;
    private final NativeAssetsAdStorage adSource;

    TrackedNativeAssetsAd(NativeAssetsAd ad, NativeAssetsAdStorage adSource) {
        this.ad = ad;
        this.adSource = adSource;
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
    public NativeAssetsAdCallback getCallback() {
        return ad.getCallback();
    }

    @Override
    public void setCallback(NativeAssetsAdCallback callback) {
        ad.setCallback(callback);
    }

    @Override
    public NativeAssetsConfig getConfig() {
        return ad.getConfig();
    }

    @Override
    public void registerViewForImpression(View targetView) {
        ad.registerViewForImpression(targetView);
    }

    @Override
    public void registerViewsForClick(Collection<View> targetViews) {
        ad.registerViewsForClick(targetViews);
    }

    @Override
    public void registerAdChoiceViewForClick(View targetView) {
        ad.registerAdChoiceViewForClick(targetView);
    }

    @Override
    public void unregisterViews() {
        ad.unregisterViews();
    }

    @Override
    public void destroy() {
        ad.destroy();
        // The unit id is read after the wrapped ad has been destroyed, so getAdUnitId must still
        // return it then for the storage entry to be removed.
        adSource.remove(ad.getAdUnitId());
    }

}

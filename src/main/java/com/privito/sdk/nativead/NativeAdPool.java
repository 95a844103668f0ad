/*
 * Loads native ads keyed by ad unit ID, reusing a pooled ad when one passes the validator for this
 * context and view, or creating and pooling a tracked one otherwise. Either way the callback is
 * replaced and a reload is started before returning.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.nativead.validation.NativeAdContextValidator;

public class NativeAdPool {

    private static final NativeAdStorage pool = new NativeAdStorage();

    private NativeAdPool() {
    }

    public static NativeAd load(Context context, String adUnitId, NativeAdConfig.Builder adBuilder) {
        return load(context, adUnitId, adBuilder, null);
    }

    public static NativeAd load(Context context, String adUnitId, NativeAdConfig.Builder adBuilder, NativeAdCallback adCallback) {
        // Rejects null or empty IDs before the config builder is touched.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        final NativeAdConfig adConfig = adBuilder.create(context);
        NativeAd nativeAd = (NativeAd) pool.obtain(adUnitId, new NativeAdContextValidator(context, adConfig.adView));
        if (nativeAd == null) {
            // A DynamicNativeAdView view marks the ad as using a dynamic template.
            final boolean dynamicTemplate = adConfig.adView instanceof DynamicNativeAdView;
            final NativeAdImpl ad = new NativeAdImpl(context, adUnitId, adConfig.adView, new StandaloneVisibilityChecker(), null, dynamicTemplate);
            // The tracking wrapper receives the pool it belongs to.
            final TrackedNativeAd trackedAd = new TrackedNativeAd(ad, pool);
            pool.put(trackedAd);
            nativeAd = trackedAd;
        }
        // Replaces any callback a reused ad already had, including with null.
        nativeAd.setCallback(adCallback);
        nativeAd.reloadAd();
        return nativeAd;
    }

}

/*
 * Loads native assets ads per ad unit ID, reusing a pooled ad whose config passes the validator
 * and otherwise creating, wrapping and pooling a new one. The shorter overloads pass null for the
 * config builder or callback; every load replaces the callback and starts a reload.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.NativeAssetsAdCallback;
import com.privito.sdk.nativead.validation.NativeAssetsConfigValidator;

public class NativeAssetsAdPool {

    private static final NativeAssetsAdStorage pool = new NativeAssetsAdStorage();

    private NativeAssetsAdPool() {
    }

    public static NativeAssetsAd load(Context context, String adUnitId) {
        return load(context, adUnitId, null, null);
    }

    public static NativeAssetsAd load(Context context, String adUnitId, NativeAssetsAdCallback callback) {
        return load(context, adUnitId, null, callback);
    }

    public static NativeAssetsAd load(Context context, String adUnitId, NativeAssetsConfig.Builder assetsConfigBuilder) {
        return load(context, adUnitId, assetsConfigBuilder, null);
    }

    public static NativeAssetsAd load(Context context, String adUnitId, NativeAssetsConfig.Builder assetsConfigBuilder, NativeAssetsAdCallback callback) {
        // Null or empty IDs are rejected before any config is built.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        // Without a builder the shared DEFAULT config is used, and pooled ads are validated
        // against it too.
        final NativeAssetsConfig assetsConfig = assetsConfigBuilder == null ? NativeAssetsConfig.DEFAULT : assetsConfigBuilder.build();
        NativeAssetsAd nativeAssetsAd = (NativeAssetsAd) pool.obtain(adUnitId, new NativeAssetsConfigValidator(assetsConfig));
        if (nativeAssetsAd == null) {
            // Ad unit state is looked up under the BANNER ad type for this ID.
            final AdUnitStorage storage = AdUnitStorage.getInstance(adUnitId, AdType.BANNER);
            final NativeAssetsAdImpl ad = new NativeAssetsAdImpl(context, adUnitId, assetsConfig, storage);
            final TrackedNativeAssetsAd trackedAd = new TrackedNativeAssetsAd(ad, pool);
            pool.put(trackedAd);
            nativeAssetsAd = trackedAd;
        }
        nativeAssetsAd.setCallback(callback);
        // Reload runs for reused ads as well as new ones, so each load requests fresh content.
        nativeAssetsAd.reloadAd();
        return nativeAssetsAd;
    }

}

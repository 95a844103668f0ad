/*
 * Static entry point for banner ads: load validates the arguments, reuses a pooled ad for the unit
 * id when the validator accepts it, and otherwise builds a new auto-refreshing banner with the
 * unit's shared AdUnitStorage, wraps it and adds the wrapper to the single process-wide pool.
 */
package com.privito.sdk.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.privito.sdk.banner.validation.BannerAdValidator;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;

public class BannerAdPool {

    private static final BannerAdProvider adPool = new BannerAdProvider();

    private BannerAdPool() {
    }

    @NonNull
    public static BannerAd load(@NonNull Activity activity,
                                @NonNull String adUnitId,
                                @NonNull ViewGroup containerView,
                                @NonNull BannerSize bannerSize) {
        return load(activity, adUnitId, containerView, bannerSize, null);
    }

    @NonNull
    public static BannerAd load(@NonNull Activity activity,
                                @NonNull String adUnitId,
                                @NonNull ViewGroup containerView,
                                @NonNull BannerSize bannerSize,
                                @Nullable BannerAdCallback callback) {
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }

        // Only the 320x50 and 728x90 sizes are accepted; any other size throws before the pool is
        // touched.
        if (bannerSize != BannerSize.BANNER_SIZE_320x50 && bannerSize != BannerSize.BANNER_SIZE_728x90) {
            throw new IllegalArgumentException("Wrong bannerSize for BannerAd: " + bannerSize +
                    "; Should be BANNER_SIZE_320x50 or BANNER_SIZE_728x90");
        }

        BannerAd ad = adPool.obtain(adUnitId, new BannerAdValidator(activity, containerView, bannerSize));

        // Null means no usable pooled ad for this activity, container and size.
        if (ad == null) {
            final AdUnitStorage settings = AdUnitStorage.getInstance(adUnitId, AdType.BANNER);

            final RefreshableBannerAd adImpl = new RefreshableBannerAd(activity, containerView, adUnitId, bannerSize, new AutoRefresher(), settings);
            final BannerAdWrapper adWrapper = new BannerAdWrapper(adImpl, adPool);

            adPool.put(adWrapper);
            ad = adWrapper;
        }

        // Runs for reused and new ads alike: a null callback replaces any earlier one, and every
        // load triggers a reload.
        ad.setCallback(callback);
        ad.reloadAd();

        return ad;
    }
}

package com.privito.sdk.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.privito.sdk.listeners.InterstitialAdCallback;

/**
 * Util methods to reuse InterstitialAd instances
 */
public class InterstitialAdPool {
    /**
     * Shared by every caller, so ads with the same ad unit ID are reused across activities only
     * when the validator accepts them.
     */
    private static final InterstitialAdCache cache = new InterstitialAdCache();

    private InterstitialAdPool() {}

    /**
     * Loads an interstitial ad. When the ad is ready, callback
     * {@link InterstitialAdCallback#onAdLoaded(InterstitialAd)} will be fired.
     *
     * @param activity The activity to connect the ad to.
     * @param adUnitId The ad unit ID for this ad.
     *
     * @return an instance of {@link InterstitialAd}
     *
     * @see InterstitialAdCallback
     * @see InterstitialAd#showAd()
     * @see InterstitialAd#getCallback()
     */
    public static InterstitialAd load(Activity activity, String adUnitId) {
        return load(activity, adUnitId, null);
    }
    /**
     * Loads an interstitial ad. When the ad is ready, callback
     * {@link InterstitialAdCallback#onAdLoaded(InterstitialAd)} will be fired.
     *
     * @param activity The activity to connect the ad to.
     * @param adUnitId The ad unit ID for this ad.
     * @param callback Listener for important moments of interstitial ad life cycle
     *
     * @return an instance of {@link InterstitialAd}
     *
     * @see InterstitialAdCallback
     * @see InterstitialAd#showAd()
     * @see InterstitialAd#getCallback()
     */
    public static InterstitialAd load(Activity activity, String adUnitId, InterstitialAdCallback callback) {
        // The callback is replaced before reloading, so the new callback receives this load's
        // events even for a cached ad.
        InterstitialAd ad = obtainAd(activity, adUnitId, callback);
        ad.reloadAd();
        return ad;
    }

    /**
     * Loads an interstitial ad and shows it right after it becomes ready. Use
     * {@link InterstitialAdCallback#onAdLoaded(InterstitialAd)} to show ad manually.
     *
     * @param activity The activity to connect the ad to.
     * @param adUnitId The ad unit ID for this ad.
     *
     * @return an instance of {@link InterstitialAd}
     *
     * @see InterstitialAdCallback
     */
    public static InterstitialAd loadAndShow(Activity activity, String adUnitId) {
        return loadAndShow(activity, adUnitId, null);
    }

    /**
     * Loads an ad ad and shows it right after it becomes ready. Use
     * {@link InterstitialAdCallback#onAdLoaded(InterstitialAd)} to show ad manually.
     *
     * @param activity The activity to connect the ad to.
     * @param adUnitId The ad unit ID for this ad.
     * @param callback Listener for important moments of interstitial ad life cycle
     *
     * @return an instance of {@link InterstitialAd}
     *
     * @see InterstitialAdCallback
     */
    public static InterstitialAd loadAndShow(Activity activity, String adUnitId, InterstitialAdCallback callback) {
        InterstitialAd ad = obtainAd(activity, adUnitId, callback);
        ad.reloadAndShowAd();
        return ad;
    }

    /**
     * Loads an ad ad and shows it right after it becomes ready respecting delay interval. Use
     * {@link InterstitialAdCallback#onAdLoaded(InterstitialAd)} to show ad manually.
     *
     * @param activity The activity to connect the ad to.
     * @param adUnitId The ad unit ID for this ad.
     *
     * @return an instance of {@link InterstitialAd}
     *
     * @see InterstitialAdCallback
     */
    public static InterstitialAd loadAndShowWithDelay(Activity activity, String adUnitId) {
        return loadAndShowWithDelay(activity, adUnitId, null);
    }

    /**
     * Loads an ad ad and shows it right after it becomes ready respecting delay interval. Use
     * {@link InterstitialAdCallback#onAdLoaded(InterstitialAd)} to show ad manually.
     *
     * @param activity The activity to connect the ad to.
     * @param adUnitId The ad unit ID for this ad.
     * @param callback Listener for important moments of interstitial ad life cycle
     *
     * @return an instance of {@link InterstitialAd}
     *
     * @see InterstitialAdCallback
     */
    public static InterstitialAd loadAndShowWithDelay(Activity activity, String adUnitId, InterstitialAdCallback callback) {
        InterstitialAd ad = obtainAd(activity, adUnitId, callback);
        ad.reloadAndShowAdWithDelay();
        return ad;
    }

    /**
     * Returns a cached ad for this ad unit ID when it belongs to the same activity; otherwise
     * builds a new wrapped ad and registers it in the cache.
     */
    private static InterstitialAd obtainAd(Activity activity, String adUnitId, InterstitialAdCallback callback) {
        // Both null and "" are rejected here, before any cache lookup.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }

        // The validator rejects a cached ad created for a different context, and then a fresh ad
        // is built for this activity.
        InterstitialAd ad = cache.obtain(adUnitId, new ContextAdValidator(activity));
        if (ad == null) {
            InterstitialAdWrapper wrapper = new InterstitialAdWrapper(
                    new InterstitialAdImpl(activity, adUnitId, new InterstitialDisplayController()), cache);
            cache.put(wrapper);
            ad = wrapper;
        }

        // Always overwrites the previous callback, including with null from the short overloads,
        // so earlier listeners stop receiving events.
        ad.setCallback(callback);

        return ad;
    }
}

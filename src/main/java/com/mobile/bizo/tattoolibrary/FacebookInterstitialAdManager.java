/*
 * Wraps one Facebook interstitial ad so that callers can ask whether an ad is ready and show it,
 * while an AdCallback hears about failures, opening and closing. The constructor starts the first
 * load. loadAd destroys any earlier InterstitialAd and builds a new one, and the listener calls
 * loadAd again after every dismissal, so one ad object is alive and a fresh one loads after each
 * use. The loading flag is shared by the synchronized loadAd, the listener and showFullscreenAd,
 * so no second load starts while one runs.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class FacebookInterstitialAdManager implements AbstractAdManager {

	private InterstitialAd interstitialAd;
	private String placementId;
	private Context context;
	private boolean loading;
	/**
	 * Set by the last showFullscreenAd that actually showed an ad. It stays set after the close,
	 * so an onError from a later load also reaches it.
	 */
	private AdCallback callback;

	public FacebookInterstitialAdManager(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;

		loadAd();
	}

	protected final synchronized void loadAd() {
		// Only one load runs at a time; the listener clears the flag on load, error or dismiss.
		if (loading) return;
		loading = true;

		// The previous ad is destroyed before the field points to its replacement.
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		interstitialAd = new InterstitialAd(context, placementId);

		// Set listener so you can know when the ad is loaded or fails to load.
		final FacebookInterstitialAdManager self = this;
		// The listener passes self to the callback because this inside the anonymous class is the
		// listener itself.
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				loading = false;
				if (callback != null) {
					callback.onAdFailedToLoad(self);
				}
			}

			@Override
			public void onAdLoaded(Ad ad) {
				loading = false;
			}

			@Override
			public void onAdClicked(Ad ad) {

			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {
				if (callback != null) {
					callback.onAdOpened(self);
				}
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				loading = false;
				if (callback != null) {
					callback.onAdClosed(self);
				}
				// A new ad is loaded after each dismissal so one is ready for the next show.
				loadAd();
			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});
		interstitialAd.loadAd();
	}

	@Override
	public boolean isAdReady() {
		// Any error from the ad object counts as not ready.
		try {
			return interstitialAd.isAdLoaded();
		} catch (Throwable e) {}
		return false;
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		// With ads disabled, the callback hears onAdsDisabled and no load is started.
		if (!areAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}

		boolean adReady = isAdReady();
		if (!adReady) {
			if (callback != null) {
				callback.onAdFailedToLoad(this);
			}
			// A missing ad starts a new load so a later call may succeed.
			if (!loading) {
				loadAd();
			}
			return false;
		}

		// Only the callback of a shown ad is kept for its open and close events.
		this.callback = callback;
		// The callback is stored before show so that onInterstitialDisplayed already sees it. The
		// return value is whatever the SDK's show reports.
		return interstitialAd.show();
	}

	/**
	 * Always true here; a subclass can override it to turn ads off.
	 */
	protected boolean areAdsEnabled() {
		return true;
	}
}

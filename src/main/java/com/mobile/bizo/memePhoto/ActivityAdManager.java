/*
 * Wraps one pooled interstitial ad behind the AbstractAdManager interface. The constructor loads
 * it with a callback that passes failure, open and close events to the AdCallback given to the
 * latest showFullscreenAd call, then requests a first reload. showFullscreenAd checks
 * isAdsEnabled, then readiness, and either shows the ad or reports failure and asks for a reload.
 * The owning activity must call resumeAds, pauseAds and destroyAds from its own lifecycle.
 */
package com.mobile.bizo.memePhoto;

import android.app.Activity;

import com.privito.sdk.interstitial.InterstitialAd;
import com.privito.sdk.interstitial.InterstitialAdPool;
import com.privito.sdk.listeners.InterstitialAdCallback;
import com.privito.sdk.mediation.ResponseStatus;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class ActivityAdManager implements AbstractAdManager {

	private InterstitialAd interstitialAd;
	private AdCallback callback;

	/**
	 * Set when reloadIfNotReady starts a reload and cleared when a load succeeds or fails, so only
	 * one reload is requested at a time.
	 */
	private boolean reloadPending;

	public ActivityAdManager(Activity activity, String adUnitId) {

		final ActivityAdManager manager = this;

		interstitialAd = InterstitialAdPool.load(activity, adUnitId, new InterstitialAdCallback() {

			@Override
			public void onAdLoaded(InterstitialAd ad) {
				reloadPending = false;
			}

			@Override
			public void onAdFailed(InterstitialAd ad, ResponseStatus status) {
				reloadPending = false;

				if (callback != null) {
					// This can also fire for a background reload, not only after a show attempt.
					callback.onAdFailedToLoad(manager);
				}
			}

			@Override
			public void onAdOpened(InterstitialAd ad) {

				if (callback != null) {
					callback.onAdOpened(manager);
				}

				// Asks for the next ad while this one is on screen; reloadPending stops a second
				// request if one is already under way.
				reloadIfNotReady();
			}

			@Override
			public void onAdClosed(InterstitialAd ad) {

				if (callback != null) {
					callback.onAdClosed(manager);
				}
			}

			@Override
			public void onAdClicked(InterstitialAd ad) {
			}
		});

		reloadIfNotReady();
	}

	protected final void reloadIfNotReady() {
		if (!isAdReady() && !reloadPending) {
			reloadPending = true;
			interstitialAd.reloadAd();

		}
	}

	@Override
	public boolean isAdReady() {
		return interstitialAd.isReady();
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {

		// Stored before any check, so later ad events reach this caller, and passing null silences
		// the previous caller's callback.
		this.callback = callback;

		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}

		// When no ad is ready the caller gets onAdFailedToLoad at once and a reload starts, unless
		// one is already pending.
		if (!isAdReady()) {
			if (callback != null)
				callback.onAdFailedToLoad(this);

			reloadIfNotReady();
			return false;
		} else {
			interstitialAd.showAd();
			return true;
		}
	}

	/**
	 * Allows to override, if ads should be really shown at current activity state
	 */
	protected boolean isAdsEnabled() {
		return true;
	}

	public final void resumeAds() {
		interstitialAd.onActivityResumed();
	}

	public final void pauseAds() {
		interstitialAd.onActivityPaused();
	}

	public final void destroyAds() {
		interstitialAd.onActivityDestroyed();
	}
}

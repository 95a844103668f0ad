/*
 * Shows AppLovin interstitials for one activity and reports the outcome to an optional AdCallback:
 * ads disabled, ad not ready, or opened and closed through a ContentCounter attached as the
 * display listener. isAdsEnabled is the hook a subclass can override to switch ads off.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

/**
 * Interstitial ad manager implementation based on AppLovin's AppLovinInterstitialAd.
 */
public class InterstitialAdManager implements AbstractAdManager {
	private Activity activity;

	public InterstitialAdManager(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean isAdReady() {
		return AppLovinInterstitialAd.isAdReadyToDisplay(activity);
	}
	
	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		if(!isAdsEnabled()) {
			if(callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}
		
		// A new ad dialog is created on every call. Readiness is checked on it before the listener
		// is attached and the ad shown, and "not ready" is reported as a load failure.
		com.applovin.adview.AppLovinInterstitialAdDialog ad = AppLovinInterstitialAd.create(com.applovin.sdk.AppLovinSdk.getInstance(activity), activity);
		if(ad.isAdReadyToDisplay()) {
			ad.setAdDisplayListener(new ContentCounter(this, callback));
			ad.show();
			return true;
		} else {
			if(callback != null) {
				callback.onAdFailedToLoad(this);
			}
			return false;
		}
	}
	
	/**
	 * Always true here, so only an overriding subclass reaches the onAdsDisabled path.
	 */
	protected boolean isAdsEnabled() {
		return true;
	}
}

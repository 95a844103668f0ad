/*
 * Common contract of every fullscreen ad source; callers such as AdHelper check isAdReady before
 * asking a manager to show.
 */
package com.mobile.bizo.ads;

/**
 * Something that can show a fullscreen ad: AdMob, privito, AppLovin or the house-ad window.
 */
public interface AbstractAdManager {

	boolean isAdReady();

	/**
	 * @return true if the ad was shown
	 */
	boolean showFullscreenAd();

	/**
	 * @param callback callback for ad events, can be null
	 * @return true if the ad was shown
	 */
	boolean showFullscreenAd(AdCallback callback);
}

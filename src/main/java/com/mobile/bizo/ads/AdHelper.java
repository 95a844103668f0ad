/*
 * Picks an ad source by priority: the managers are tried in argument order, and the search stops
 * at the first one that actually shows an ad.
 */
package com.mobile.bizo.ads;

public class AdHelper {

	/**
	 * Shows the ad of the first manager, in the given order, that has one ready.
	 * @return true if an ad was shown
	 */
	public static boolean showFirstAvailableAd(AbstractAdManager... adManagers) {
		return showFirstAvailableAd(null, adManagers);
	}

	/**
	 * Shows the ad of the first manager, in the given order, that has one ready; the callback
	 * gets that ad's events.
	 * @return true if an ad was shown
	 */
	public static boolean showFirstAvailableAd(AdCallback callback, AbstractAdManager... adManagers) {
		for (AbstractAdManager adManager : adManagers) {
			// Null entries are skipped. A ready manager whose show fails lets the loop fall
			// through to the next one.
			if (adManager != null && adManager.isAdReady()) {
				if (adManager.showFullscreenAd(callback)) {
					return true;
				}
			}
		}
		// Also reached when no managers were passed.
		return false;
	}
}

/*
 * Hooks with empty bodies, each passed the manager that raised the event, so a subclass overrides
 * only the events it cares about.
 */
package com.mobile.bizo.ads;

/**
 * Events of one fullscreen ad show. Override the ones needed.
 */
public abstract class AdCallback {

	public void onAdOpened(AbstractAdManager adManager) {
	}

	public void onAdClosed(AbstractAdManager adManager) {
	}

	public void onAdFailedToLoad(AbstractAdManager adManager) {
	}

	public void onTimeoutReached(AbstractAdManager adManager) {
	}

	public void onAdsDisabled(AbstractAdManager adManager) {
	}
}

/*
 * Receives the outcome of the rate button in the rate dialog.
 */
package com.mobile.bizo.rating;

public interface OnRateListener {
	/**
	 * @param stars the stars the user gave
	 * @param rated true if the user was sent to the store to rate the app
	 */
	void onRate(int stars, boolean rated);
}

/*
 * Interstitial adapter contract that adds a call to show the loaded ad.
 */
package com.privito.sdk.mediation;

public interface InterstitialMediationAdapter extends MediationAdapter {

    void showAd();
}

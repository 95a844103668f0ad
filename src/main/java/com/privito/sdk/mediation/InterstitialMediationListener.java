/*
 * Listener type for interstitial adapters that adds nothing to the shared mediation listener.
 */
package com.privito.sdk.mediation;

public interface InterstitialMediationListener extends MediationListener {
}

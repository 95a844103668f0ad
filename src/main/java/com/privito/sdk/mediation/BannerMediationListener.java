/*
 * Listener type for banner adapters that adds nothing to the shared mediation listener.
 */
package com.privito.sdk.mediation;

public interface BannerMediationListener extends MediationListener {
}

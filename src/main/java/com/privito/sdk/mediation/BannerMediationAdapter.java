/*
 * Banner adapter contract that adds an impression report to the shared adapter lifecycle.
 */
package com.privito.sdk.mediation;

public interface BannerMediationAdapter extends MediationAdapter {

    /**
     * Called once the banner's container is visible; the adapter reports the impression.
     */
    void registerImpression();
}

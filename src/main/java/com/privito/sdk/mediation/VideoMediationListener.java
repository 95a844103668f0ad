/*
 * Adds a single video-completion callback to the events a mediation listener already receives.
 */
package com.privito.sdk.mediation;

public interface VideoMediationListener extends MediationListener {

    void onVideoComplete();
}

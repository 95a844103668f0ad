package com.privito.sdk.mediation;

/**
 * Native listener that adds a video-completed event.
 */
public interface NativeMediationListener extends MediationListener {

    void onVideoComplete();
}

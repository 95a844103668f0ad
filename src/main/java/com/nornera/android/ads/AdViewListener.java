/*
 * Receives an AdView's load outcome and click events; every method is empty, so a host overrides
 * only the ones it needs.
 */
package com.nornera.android.ads;

/**
 * Callbacks of an {@link AdView}; override the ones needed.
 */
public abstract class AdViewListener {

    /**
     * The ad is loaded and shown in the view.
     */
    public void onAdViewReady(AdView adView) {
    }

    /**
     * Called with the reason when the latest load yields no ad; not called for loads dropped as
     * superseded or after destroy.
     */
    public void onAdError(AdView adView, AdError adError) {
    }

    /**
     * The user clicked the ad and its destination was opened outside the app.
     */
    public void onAdLeftApplication(AdView adView) {
    }
}

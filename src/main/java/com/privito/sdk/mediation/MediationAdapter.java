/*
 * Contract that every network adapter follows: activity lifecycle forwarding, loading, cutting off
 * a slow load, and dropping the adapter for good. Banner and interstitial adapters extend it with
 * their own calls.
 */
package com.privito.sdk.mediation;

/**
 * One ad network's ad, driven by the ad that mediates it. Reports back through its
 * {@link MediationListener}.
 */
public interface MediationAdapter {

    void onActivityResumed();

    void onActivityPaused();

    void onActivityDestroyed();

    void loadAd();

    /**
     * Called when the load took too long; the adapter reports ERROR and stops.
     */
    void interruptLoadAd();

    /**
     * Drops the adapter for good: no callbacks after this.
     */
    void invalidateAd();
}

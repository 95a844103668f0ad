/*
 * Stand-in for Google Mobile Ads (the AdMob API before v20): no ad server is reached; every
 * request gets "no fill", delivered asynchronously on the main thread.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdLeftApplication() {
    }
}

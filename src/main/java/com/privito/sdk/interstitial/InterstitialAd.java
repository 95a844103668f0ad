/*
 * Full-screen ad contract that joins the ad and lifecycle-callback interfaces, with calls to show,
 * reload and show (right away or after a delay), and get or set the listener.
 */
package com.privito.sdk.interstitial;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.LifecycleCallback;
import com.privito.sdk.listeners.InterstitialAdCallback;

/**
 * A full-screen ad: loaded with reloadAd, shown with showAd once ready.
 */
public interface InterstitialAd extends Ad, LifecycleCallback {

    void showAd();

    void reloadAndShowAd();

    void reloadAndShowAdWithDelay();

    InterstitialAdCallback getCallback();

    void setCallback(InterstitialAdCallback callback);
}

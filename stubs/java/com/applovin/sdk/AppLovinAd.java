/*
 * Stand-in for the AppLovin SDK (legacy interstitial API), which no registry serves: the calls the
 * app makes, with no ad server behind them, so no ad is ever ready.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}

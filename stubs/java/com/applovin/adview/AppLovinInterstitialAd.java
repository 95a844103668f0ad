/*
 * Stand-in for the AppLovin SDK (legacy interstitial API), which no registry serves: the calls the
 * app makes, with no ad server behind them, so no ad is ever ready.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    /** No ad is ever loaded. */
    public static boolean isAdReadyToDisplay(Context context) {
        return false;
    }

    /** Shows nothing: no ad is loaded. */
    public static void show(Activity activity) {
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, final Context context) {
        return new AppLovinInterstitialAdDialog() {
            // Kept but never called, since show() displays nothing, whereas the SDK reports
            // display and hiding to it.
            private AppLovinAdDisplayListener listener;

            @Override
            public boolean isAdReadyToDisplay() {
                return AppLovinInterstitialAd.isAdReadyToDisplay(context);
            }

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                this.listener = listener;
            }

            @Override
            public void show() {
            }
        };
    }
}

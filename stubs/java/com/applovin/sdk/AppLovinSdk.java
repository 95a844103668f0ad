/*
 * Stand-in for the AppLovin SDK (legacy interstitial API), which no registry serves: the calls the
 * app makes, with no ad server behind them, so no ad is ever ready.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private static AppLovinSdk instance;
    private final Context context;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    public Context getApplicationContext() {
        return context;
    }
}

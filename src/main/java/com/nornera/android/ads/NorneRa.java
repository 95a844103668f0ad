package com.nornera.android.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Entry point of the ads SDK: init it with the app's options before loading ads.
 */
public final class NorneRa {

    private static final String TAG = "NorneRa";

    private static Context appContext;
    private static NorneRaOptions options;

    private NorneRa() {
    }

    public static synchronized void init(Context context, NorneRaOptions options) {
        NorneRa.appContext = context.getApplicationContext();
        NorneRa.options = options;
        if (options.isLogEnabled()) {
            Log.d(TAG, "init with ads key [" + options.getAdsKey() + "]");
        }
    }

    /**
     * Inited with a non-empty ads key.
     */
    static synchronized boolean isInitialized() {
        return options != null && !TextUtils.isEmpty(options.getAdsKey());
    }

    static synchronized NorneRaOptions getOptions() {
        return options;
    }

    static synchronized Context getContext() {
        return appContext;
    }
}

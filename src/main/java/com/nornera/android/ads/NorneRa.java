/*
 * Holds the process-wide ads setup: init records the application context, developer logging and
 * the options, and AdRequester checks isInitialized before each request. Both methods lock on the
 * class, so init and the check do not interleave.
 */
package com.nornera.android.ads;

import android.content.Context;
import android.text.TextUtils;

import com.nornera.android.core.AppContext;
import com.nornera.android.core.Environment;
import com.nornera.android.core.log.DevLogger;

/**
 * Entry point of the ads SDK: init it with the app's options before loading ads.
 */
public final class NorneRa {

    private static NorneRaOptions options;

    private NorneRa() {
    }

    public static synchronized void init(Context context, NorneRaOptions options) {
        AppContext.set(context.getApplicationContext());
        // options must not be null: its getters are read here at once.
        Environment.setDeveloperDebugEnabled(options.isLogEnabled());
        NorneRa.options = options;
        // An empty key still stores the options but leaves isInitialized false, so every ad load
        // then fails with INVALID_REQUEST.
        if (TextUtils.isEmpty(options.getAdsKey())) {
            DevLogger.w("NorneRa.init called without an ads key");
        }
    }

    /**
     * @return True once inited with a non-empty ads key: ads can be requested.
     */
    public static synchronized boolean isInitialized() {
        return options != null && !TextUtils.isEmpty(options.getAdsKey());
    }
}

/*
 * Stand-in for Google Mobile Ads (the AdMob API before v20): no ad server is reached; every
 * request gets "no fill", delivered asynchronously on the main thread.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Delivers the stand-in's answer to an ad request: no fill, later, on the main thread. */
final class NoFill {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void answer(final AdListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    private NoFill() {
    }
}

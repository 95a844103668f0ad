/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, the 4.x API): no ad server is
 * reached; every load answers "no fill" (error 1001), posted to the main looper.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** Posts the stand-in's answer to a load: no fill, on the main thread. */
final class NoFill {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface ListenerSource {
        AdListener currentListener();
    }

    /** The answer goes to the listener set when it arrives, unless the ad was destroyed. */
    static void answer(final Ad ad, final ListenerSource source) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.currentListener();
                if (listener != null) {
                    listener.onError(ad, AdError.NO_FILL);
                }
            }
        });
    }

    private NoFill() {
    }
}

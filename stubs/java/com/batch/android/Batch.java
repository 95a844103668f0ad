/*
 * Stand-in for the Batch SDK (Batch 1.x with Unlock): no Batch server is reached. It refuses:
 * every code is answered INVALID_CODE, a restore finds no feature, no automatic offer comes.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class Batch {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Config config;

    public static void setConfig(Config config) {
        Batch.config = config;
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static final class Unlock {

        public static void setUnlockListener(BatchUnlockListener listener) {
        }

        /** Nothing was ever redeemed here: the restore finds no feature. */
        public static void restore(final BatchRestoreListener listener) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRestoreSucceed(Collections.<Feature>emptyList());
                }
            });
        }

        /** Every code is refused. */
        public static void redeemCode(final String code, final BatchCodeListener listener) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRedeemCodeFailed(code, FailReason.INVALID_CODE, null);
                }
            });
        }

        private Unlock() {
        }
    }

    private Batch() {
    }
}

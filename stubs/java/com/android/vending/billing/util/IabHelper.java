/*
 * Stand-in for the Play in-app billing v3 helper (com.android.vending.billing.util, the IabHelper
 * family) under the short member names the app calls: no Play store is reached. It answers
 * unpaid: setup works, the inventory is empty and every purchase fails.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;

    /**
     * Context and key are ignored here, whereas the helper keeps the key to verify purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                setupDone = !disposed;
                if (listener != null) {
                    listener.onIabSetupFinished(setupDone ? new IabResult(IabResult.OK, "Setup successful")
                            : new IabResult(IabResult.BILLING_UNAVAILABLE, "Helper disposed"));
                }
            }
        });
    }

    /** True while an operation runs or after dispose: no purchase may start. */
    public synchronized boolean b() {
        return asyncInProgress || disposed || !setupDone;
    }

    /** Ends the current operation (flagEndAsync). */
    public synchronized void c() {
        asyncInProgress = false;
    }

    /** dispose */
    public synchronized void a() {
        disposed = true;
        setupDone = false;
    }

    /**
     * No purchase activity starts and setup is not checked, whereas the helper throws
     * IllegalStateException before setup; the failure arrives on the main thread.
     */
    public synchronized void launchPurchaseFlow(Activity activity, final String sku, String itemType, List<String> oldSkus,
            int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Another operation is in progress");
        }
        asyncInProgress = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                c();
                if (listener != null) {
                    listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "No store: " + sku + " not bought"), null);
                }
            }
        });
    }

    /** No purchase activity is ever started, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** queryInventoryAsync: the answer goes to the handler's thread. */
    public synchronized void a(final QueryInventoryFinishedListener listener, Handler handler) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Another operation is in progress");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful"), new Inventory());
            }
        });
    }
}

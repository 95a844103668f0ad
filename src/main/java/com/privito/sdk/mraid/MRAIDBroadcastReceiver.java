/*
 * Relays interstitial show, hide and click events from the ad code to a listener through
 * in-process local broadcasts. The package-private static broadcast methods send a bare intent
 * carrying one of three action strings. Each receiver instance registers itself for all three
 * actions in its constructor and maps a received action back to one listener callback. A receiver
 * keeps the context it registered with, so unregister must be called on that same instance to stop
 * delivery.
 */
package com.privito.sdk.mraid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

@SuppressLint("Registered")
public class MRAIDBroadcastReceiver extends BroadcastReceiver {

    /**
     * Callbacks fire once per matching broadcast received, on the thread that delivers local
     * broadcasts.
     */
    public interface Listener {

        void mraidInterstitialShow();

        void mraidInterstitialHide();

        void mraidInterstitialClick();

    }

    private static final String ACTION_INTERSTITIAL_SHOW = "com.privito.action.interstitial.show";
    private static final String ACTION_INTERSTITIAL_HIDE = "com.privito.action.interstitial.hide";
    private static final String ACTION_INTERSTITIAL_CLICK = "com.privito.action.interstitial.click";

    private Context context;
    private final Listener listener;

    /**
     * Registration happens while the object is being built, so the receiver is live before the
     * constructor returns and stays registered until unregister is called.
     */
    public MRAIDBroadcastReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INTERSTITIAL_SHOW);
        filter.addAction(ACTION_INTERSTITIAL_HIDE);
        filter.addAction(ACTION_INTERSTITIAL_CLICK);
        // register for local broadcasts
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    static void broadcastShow(Context context) {
        broadcastAction(context, ACTION_INTERSTITIAL_SHOW);
    }

    static void broadcastHide(Context context) {
        broadcastAction(context, ACTION_INTERSTITIAL_HIDE);
    }

    static void broadcastClick(Context context) {
        broadcastAction(context, ACTION_INTERSTITIAL_CLICK);
    }

    /**
     * LocalBroadcastManager keeps one instance per application, so looking it up through the
     * application context reaches the same manager the constructor registered with, without
     * holding the caller's context.
     */
    private static void broadcastAction(Context context, String action) {
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent(action));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener every broadcast is dropped; actions other than the three are
        // ignored.
        if (listener != null) {
            String action = intent.getAction();
            if (ACTION_INTERSTITIAL_SHOW.equals(action)) {
                listener.mraidInterstitialShow();
            } else if (ACTION_INTERSTITIAL_HIDE.equals(action)) {
                listener.mraidInterstitialHide();
            } else if (ACTION_INTERSTITIAL_CLICK.equals(action)) {
                listener.mraidInterstitialClick();
            }
        }
    }

    public void unregister() {
        // Clearing the context makes repeated calls a no-op instead of unregistering twice.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            context = null;
        }
    }

}

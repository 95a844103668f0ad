/*
 * Decides when an interstitial should be shown once it has loaded. The ad sets showRequested,
 * delayed, delaySeconds and adReady, then calls showIfReady. That either calls the listener at
 * once or posts a runnable delaySeconds later. The runnable checks adReady only when it fires, so
 * readiness lost in the meantime cancels the show.
 */
package com.privito.sdk.interstitial;

import android.os.Handler;
import android.os.Looper;

class InterstitialDisplayController {
    private final Handler handler;
    private final DelayedShowRunnable delayedRunnable;

    /**
     * These fields are volatile because the posted runnable reads adReady outside the lock taken
     * by the setters.
     */
    private volatile boolean showRequested;
    private volatile boolean adReady;
    private volatile int delaySeconds;
    private volatile boolean delayed;

    private ShowCallback listener;

    InterstitialDisplayController() {
        this(new Handler(Looper.getMainLooper()));
    }

    InterstitialDisplayController(Handler handler) {
        this.handler = handler;
        delayedRunnable = new DelayedShowRunnable();
    }

    synchronized void setShowRequested(boolean showRequested) {
        this.showRequested = showRequested;
    }

    synchronized void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    synchronized void setDelaySeconds(int delaySeconds) {
        // Negative intervals become 0. For example, -5 is stored as 0, which posts the delayed
        // show with no wait.
        this.delaySeconds = Math.max(0, delaySeconds);
    }

    synchronized void setAdReady(boolean adReady) {
        this.adReady = adReady;
    }

    void setListener(ShowCallback listener) {
        this.listener = listener;
    }

    synchronized void showIfReady() {
        if (showRequested) {
            if (delayed) {
                // Multiplying by 1000L does the math in long. For example, 3 seconds becomes 3000
                // ms.
                handler.postDelayed(delayedRunnable, delaySeconds * 1000L);
            } else {
                notifyListener();
            }
        }
    }

    void cancelPending() {
        // Removes only queued delayed shows; an immediate notification has already gone out.
        handler.removeCallbacks(delayedRunnable);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onShowRequested();
        }
    }

    interface ShowCallback {
        void onShowRequested();
    }

    class DelayedShowRunnable implements Runnable {
        private DelayedShowRunnable() {}

        @Override
        public void run() {
            if (adReady) {
                notifyListener();
                // After a successful show, any further copies of this runnable still queued are
                // dropped, so the listener is called once per fire.
                handler.removeCallbacks(this);
            }
        }
    }
}

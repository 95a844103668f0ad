/*
 * Schedules a single delayed refresh callback on a Handler while four conditions all hold:
 * enabled, started, not paused, and a positive interval. Each of setEnabled, start, resume and
 * pause changes one flag and then calls updateRunState. That method acts only when the combined
 * result differs from the current running state, posting a new RefreshTask or removing the pending
 * one. A task clears running after it fires, so the next refresh is only scheduled by a later
 * updateRunState call.
 */
package com.privito.sdk.banner;

import android.os.Handler;

import com.privito.sdk.logger.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

class AutoRefresher {
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, and
     * every refresh runs on that thread.
     */
    private final Handler handler = new Handler();
    private AtomicBoolean enabled = new AtomicBoolean(true);
    private AtomicBoolean running = new AtomicBoolean(false);
    private volatile Runnable refreshTask;
    private volatile RefreshListener listener;
    private int refreshIntervalMillis = -1;
    private boolean started;
    private boolean paused;

    synchronized void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    private int getRefreshIntervalMillis() {
        // A value of zero or less, including the initial -1, falls back to 30000 ms.
        return refreshIntervalMillis > 0 ? refreshIntervalMillis : 30 * 1000;
    }

    void setRefreshIntervalMillis(int refreshIntervalMillis) {
        this.refreshIntervalMillis = refreshIntervalMillis;
    }

    void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
        updateRunState();
    }

    boolean isEnabled() {
        return enabled.get();
    }

    void start() {
        started = true;
        updateRunState();
    }

    void resume() {
        paused = false;
        updateRunState();
    }

    void pause() {
        paused = true;
        updateRunState();
    }

    void updateRunState() {
        final boolean async = getRefreshIntervalMillis() > 0;
        final boolean run = enabled.get() && started && !paused && async;
        synchronized (this) {
            // Nothing happens when the state is unchanged, so an interval changed while a task is
            // pending takes effect only on the next transition to running.
            if (run != running.get()) {
                running.set(run);
                if (run) {
                    handler.removeCallbacks(refreshTask);
                    // The task captures the listener current at scheduling time, so a later
                    // setListener does not reach an already posted task.
                    refreshTask = new RefreshTask(listener);
                    handler.postDelayed(refreshTask, getRefreshIntervalMillis());
                    Logger.debug("Auto refresh for banner is enabled: " + getRefreshIntervalMillis() + "ms");
                } else {
                    handler.removeCallbacks(refreshTask);
                    Logger.warn("Auto refresh for banner is disabled");
                }
            }
        }
    }

    final class RefreshTask implements Runnable {
        private final RefreshListener listener;

        private RefreshTask(RefreshListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            handler.removeCallbacks(this);
            // If running was cleared before the post fires, the listener is skipped.
            if (running.get()) {
                if (listener != null) {
                    listener.onRefresh();
                }
                // Resetting running lets the next updateRunState that computes run as true post a
                // fresh task.
                running.set(false);
            }
        }
    }

    interface RefreshListener {
        void onRefresh();
    }
}

/*
 * Polls the tracked views' visibility on a single background thread for trackers built outside an
 * Activity context. Polling starts when a view not already tracked is added, and each pass stops
 * it once no tracked views remain; destroy cancels polling and shuts the executor down for good.
 */
package com.privito.sdk.mediation;

import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScheduledVisibilityTracker extends VisibilityTracker {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Guards the schedule so at most one repeating poll task exists; compareAndSet lets only one
     * caller start or stop it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Runnable pollTask = new ScheduledCheckTask();
    private ScheduledFuture<?> pollFuture;

    @Override
    public void destroy() {
        stopPolling();
        // After shutdownNow the executor accepts no new tasks, so this tracker must not be reused.
        executor.shutdownNow();
        super.destroy();
    }

    @Override
    protected void onViewAdded(View view) {
        startPolling();
    }

    private void startPolling() {
        if (running.get()) {
            return;
        }
        if (running.compareAndSet(false, true)) {
            // Initial delay 0 runs the first pass at once; with a fixed delay, each later pass
            // starts 100 ms after the previous one ends.
            pollFuture = executor.scheduleWithFixedDelay(pollTask, 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    private void stopPolling() {
        if (!running.get()) {
            return;
        }
        if (running.compareAndSet(true, false)) {
            if (pollFuture != null) {
                pollFuture.cancel(true);
            }
        }
    }

    /* package */ class ScheduledCheckTask extends VisibilityCheckTask {
        private ScheduledCheckTask() {
            super();
        }

        @Override
        public void run() {
            super.run();
            // nothing left to track: stop polling until a new view is added
            if (trackedViews.isEmpty()) {
                stopPolling();
            }
        }
    }
}

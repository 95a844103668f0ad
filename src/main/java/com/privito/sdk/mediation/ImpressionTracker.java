/*
 * Turns visibility changes into recorded impressions once a view has stayed visible long enough.
 * addView wraps the callback, checker and options in an ImpressionInfo and registers the view with
 * a VisibilityTracker, whose listener moves visible views into pollingViews with a start time and
 * drops invisible ones. A PollingTask posted on the main looper 250 ms later checks each polling
 * view's elapsed time, records the impression and stops tracking the view. trackedViews,
 * pollingViews and the pollingScheduled flag are shared by the listener, the polling task and the
 * public methods without locking.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * this class tracks reports impressions based on visibility changes to views. The
 * visibility must be first tracked by a {@link VisibilityTracker}. Views are handed
 * to this class through {@link #addView}, and will generate
 * {@link VisibilityTracker.Listener#onVisibilityChanged(List, List)}
 * events for the impression tracker to track.
 */

public class ImpressionTracker {
    private final Map<View, ImpressionInfo> trackedViews;
    private final Map<View, ImpressionInfo> pollingViews;
    private final VisibilityTracker visibilityTracker;
    VisibilityTracker.Listener visibilityListener;

    private final Handler handler;
    private final PollingTask pollingTask;
    private boolean pollingScheduled;

    public ImpressionTracker(final Context context) {
        // Weak keys let a view that is no longer referenced elsewhere drop out of both maps
        // without an explicit removeView.
        this(new WeakHashMap<View, ImpressionInfo>(),
                new WeakHashMap<View, ImpressionInfo>(),
                VisibilityTracker.build(context),
                new Handler(Looper.getMainLooper()));
    }

    ImpressionTracker(final Map<View, ImpressionInfo> trackedViews,
                      final Map<View, ImpressionInfo> pollingViews,
                      final VisibilityTracker visibilityTracker,
                      final Handler handler) {
        this.trackedViews = trackedViews;
        this.pollingViews = pollingViews;
        this.visibilityTracker = visibilityTracker;
        // Visible views start or keep their timer, invisible views lose it, and a poll is
        // scheduled after each batch of changes.
        visibilityListener = new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(final List<View> visibleViews,
                                            final List<View> invisibleViews) {
                for (final View view : visibleViews) {
                    ImpressionTracker.this.updatePollingState(view);
                }
                for (final View view : invisibleViews) {
                    ImpressionTracker.this.removePollingView(view);
                }
                ImpressionTracker.this.schedulePolling();
            }
        };
        this.visibilityTracker.setListener(visibilityListener);

        this.handler = handler;
        this.pollingTask = new PollingTask();
    }

    /**
     * Adds an view to be tracked.
     *
     * @param view     The view to track.
     * @param callback The callback to notify when visible.
     * @param checker  The checker to consider in visibility for both periodic and one off checks.
     * @param options  The options to use in determining visibility.
     */
    public void addView(View view,
                        final ImpressionInterface callback,
                        final VisibilityChecker checker,
                        final ImpressionOptions options) {
        final ImpressionInfo impressionInfo = new ImpressionInfo(callback, checker, options);
        trackView(view, impressionInfo);
    }

    void trackView(View rootView, ImpressionInfo impressionInfo) {
        final ImpressionInfo currentImpressionInfo = trackedViews.get(rootView);
        // Identity check: re-adding the same ImpressionInfo keeps the running timer, while a new
        // one removes the view first so its timer restarts.
        if (currentImpressionInfo == impressionInfo) {
            // Already tracked
            return;
        }
        // View is tracked with different impression info or was not tracked yet
        removeView(rootView);
        // Views whose impression is already recorded are left untracked.
        if (!impressionInfo.impressionCallback.isImpressionRecorded()) {
            trackedViews.put(rootView, impressionInfo);
            visibilityTracker.addView(rootView, impressionInfo.checker, impressionInfo.options);
        }
    }

    /**
     * Removes the given view from being tracked.
     *
     * @param view The view to remove.
     */
    public void removeView(final View view) {
        trackedViews.remove(view);
        pollingViews.remove(view);
        visibilityTracker.removeView(view);
    }

    /**
     * Removes all tracked views.
     */
    public void clear() {
        trackedViews.clear();
        pollingViews.clear();
        visibilityTracker.clear();
        // Resetting the flag lets the next visibility change post a fresh poll after the pending
        // one is dropped.
        handler.removeMessages(0);
        pollingScheduled = false;
    }

    public void destroy() {
        clear();
        visibilityTracker.destroy();
        visibilityListener = null;
    }

    void schedulePolling() {
        // The flag keeps at most one PollingTask queued at a time.
        if (!pollingScheduled) {
            pollingScheduled = true;
            handler.postDelayed(pollingTask, 250);
        }
    }

    private void updatePollingState(final View view) {
        final ImpressionInfo impressionInfo = trackedViews.get(view);
        // A visible view with no tracking entry is also removed from the visibility tracker so it
        // stops reporting.
        if (impressionInfo == null) {
            removeView(view);
            return;
        }
        final ImpressionInfo currentInfo = pollingViews.get(view);
        // ImpressionInfo does not override equals, so this compares identity; a view already
        // polling with the same info keeps its start time, and repeated visible events do not
        // reset the timer.
        if (currentInfo == null || !impressionInfo.equals(currentInfo)) {
            impressionInfo.startUptime = SystemClock.uptimeMillis();
            pollingViews.put(view, impressionInfo);
        }
    }

    private void removePollingView(final View view) {
        pollingViews.remove(view);
    }

    /**
     * Writes the polling flag, the keys of both maps and the visibility tracker's state; native ad
     * views print themselves.
     */
    public void dump(Printer pw, String prefix) {
        pw.println(prefix + "ImpressionTracker(pollingScheduled:" + pollingScheduled + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        pw.println(prefix + "  trackedViews:");
        for (Map.Entry<View, ImpressionInfo> entry : trackedViews.entrySet()) {
            if ((entry.getKey() instanceof NativeAdView)) {
                ((NativeAdView) entry.getKey()).dump(pw, prefix + "    ");
            } else {
                pw.println(prefix + "    " + entry.getKey().toString());
            }
        }
        pw.println(prefix + "  pollingViews:");
        for (Map.Entry<View, ImpressionInfo> entry : pollingViews.entrySet()) {
            if ((entry.getKey() instanceof NativeAdView)) {
                ((NativeAdView) entry.getKey()).dump(pw, prefix + "    ");
            } else {
                pw.println(prefix + "    " + entry.getKey().toString());
            }
        }
        visibilityTracker.dump(pw, prefix + "  ");
    }

    class PollingTask implements Runnable {
        private final ArrayList<View> pendingRemovals = new ArrayList<>();

        @Override
        public void run() {
            // Cleared first so the schedulePolling call at the end can post again.
            pollingScheduled = false;
            for (final Map.Entry<View, ImpressionInfo> entry : pollingViews.entrySet()) {
                final ImpressionInfo impressionInfo = entry.getValue();
                // Example: minTimeViewedMillis 500 and a start at 1000; a poll at 1250 sees 250
                // and waits, one at 1500 sees 500 and records.
                if (impressionInfo.isViewedLongEnough()) {
                    final View view = entry.getKey();
                    if (!impressionInfo.impressionCallback.isImpressionRecorded()) {
                        impressionInfo.impressionCallback.recordImpression(view);
                    }

                    // Views are collected and removed after the loop so pollingViews is not
                    // changed while being iterated; a view whose impression was recorded elsewhere
                    // is also dropped here.
                    pendingRemovals.add(view);
                }
            }

            for (final View view : pendingRemovals) {
                removeView(view);
            }
            pendingRemovals.clear();

            // Polling stops by itself when no view is waiting; the listener restarts it.
            if (!pollingViews.isEmpty()) {
                schedulePolling();
            }
        }
    }

    static class ImpressionInfo {
        final ImpressionInterface impressionCallback;
        final VisibilityChecker checker;
        final ImpressionOptions options;
        /**
         * Reset by updatePollingState each time the view enters pollingViews with this info.
         */
        long startUptime;

        ImpressionInfo(final ImpressionInterface callback,
                       final VisibilityChecker checker,
                       final ImpressionOptions options) {
            impressionCallback = callback;
            this.checker = checker;
            this.options = options;

            // Timing restarts when the view becomes visible and starts polling.
            startUptime = SystemClock.uptimeMillis();
        }

        // Returns true once at least |minTimeViewedMillis| has passed since the view started polling.
        boolean isViewedLongEnough() {
            return SystemClock.uptimeMillis() - startUptime >= options.minTimeViewedMillis;
        }
    }

    /**
     * isImpressionRecorded is checked before tracking and before recording, so an already recorded
     * callback is neither tracked again nor called again from polling.
     */
    public interface ImpressionInterface {
        void recordImpression(View view);

        boolean isImpressionRecorded();
    }
}

/*
 * Turns visibility reports for one view into a single impression callback once the view has stayed
 * visible for minTimeViewedMillis. A ViewVisibilityTracker calls onViewVisible and
 * onViewInvisible. The first visible report starts a clock and posts a main-thread check, which
 * re-posts itself every 250 ms until the time is reached. An invisible report cancels the check
 * and resets the clock. After an impression, or once the watched view is gone, the tracker
 * destroys itself.
 */
package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.nativead.NativeAdView;

public class ViewImpressionTracker implements ViewVisibilityTracker.Listener {

    private final ViewVisibilityTracker visibilityTracker;
    private final Handler handler;
    private final Runnable impressionRunnable;

    private View pollingView;
    private long startTimeMillis;

    private ViewImpressionTracker(final Listener listener, final ImpressionOptions options, final ViewVisibilityTracker visibilityTracker, final Handler handler) {
        this.visibilityTracker = visibilityTracker;
        this.handler = handler;
        this.impressionRunnable = new Runnable() {
            @Override
            public void run() {
                View containerView = visibilityTracker.getView();
                if (containerView == null) {
                    destroy();
                } else if (isViewedLongEnough()) {
                    // End tracking before notifying, so a second impression is never posted for
                    // this view.
                    destroy();
                    listener.recordImpression(containerView);
                } else {
                    handler.postDelayed(ViewImpressionTracker.this.impressionRunnable, 250);
                }
            }

            private boolean isViewedLongEnough() {
                // Example: with minTimeViewedMillis 1000, checks at about 250, 500 and 750 ms
                // re-post, and the one at about 1000 ms records the impression.
                return SystemClock.uptimeMillis() - startTimeMillis >= options.minTimeViewedMillis;
            }
        };
        visibilityTracker.setListener(this);
    }

    /**
     * Returns null when the view has no live root view tree to observe, so callers must check the
     * result.
     */
    public static ViewImpressionTracker from(View view, Listener listener, ImpressionOptions impressionOptions, VisibilityChecker checker) {
        ViewVisibilityTracker visibilityTracker = ViewVisibilityTracker.from(view, impressionOptions, checker);
        if (visibilityTracker == null) {
            return null;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        return new ViewImpressionTracker(listener, impressionOptions, visibilityTracker, handler);
    }

    public void destroy() {
        visibilityTracker.destroy();
        stopTracking();
    }

    @Override
    public void onViewVisible(View view) {
        // Repeated visible reports for the same view keep the running clock and pending check;
        // timing starts only after a reset, or when a different view is reported.
        if (!view.equals(pollingView)) {
            pollingView = view;
            startTimeMillis = SystemClock.uptimeMillis();
            handler.postDelayed(impressionRunnable, 250);
        }
    }

    @Override
    public void onViewInvisible(View view) {
        stopTracking();
    }

    private void stopTracking() {
        handler.removeCallbacks(impressionRunnable);
        pollingView = null;
        // Zero marks that no clock is running; toString prints it as empty.
        startTimeMillis = 0;
    }

    public void dump(Printer pw, String prefix) {
        pw.println(prefix + "ViewImpressionTracker(" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");

        pw.println(prefix + "  pollingView:");
        if (pollingView instanceof NativeAdView) {
            ((NativeAdView) pollingView).dump(pw, prefix + "    ");
        } else {
            pw.println(prefix + "    " + pollingView);
        }

        visibilityTracker.dump(pw, prefix + "  ");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder()
                .append("startTimeMillis:")
                .append(startTimeMillis == 0 ? "empty" : DateUtils.formatElapsedTime(startTimeMillis));
        return sb.toString();
    }

    public interface Listener {
        void recordImpression(View view);
    }
}

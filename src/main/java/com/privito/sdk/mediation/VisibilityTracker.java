/*
 * Base for trackers that hold many views, each with its own checker and options, and report all of
 * them at once to one Listener as visible and invisible lists. addView stamps each entry with a
 * running counter, and every 50th addition evicts entries stamped before the last 50. A subclass
 * hook runs only when the added view was not already tracked. Subclasses decide when
 * VisibilityCheckTask runs. The map is weak-keyed by default, so collected views drop out on their
 * own.
 */
package com.privito.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class VisibilityTracker {

    /* package */ final Map<View, TrackedEntry> trackedViews;
    /**
     * Reused scratch list for eviction, because the map cannot be changed while its entries are
     * being iterated.
     */
    private final ArrayList<View> staleViews;
    private long accessCounter;
    private long destroyCounter;
    private Listener listener;

    /* package */ VisibilityTracker() {
        this(new WeakHashMap<View, TrackedEntry>(10));
    }

    /* package */ VisibilityTracker(Map<View, TrackedEntry> trackedViews) {
        this.trackedViews = trackedViews;
        this.staleViews = new ArrayList<>(50);
    }

    /**
     * An Activity context gets the pre-draw variant; any other context gets the polling one.
     */
    public static VisibilityTracker build(Context context) {
        if (context instanceof Activity) {
            return new PreDrawVisibilityTracker();
        } else {
            return new ScheduledVisibilityTracker();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addView(View view, VisibilityChecker checker, VisibilityOptions options) {
        // Re-adding a view replaces its entry, which refreshes its stamp, checker and options.
        boolean viewAlreadyTracked = trackedViews.put(view, new TrackedEntry(accessCounter, checker, options)) != null;
        accessCounter++;
        // every 50 additions, drop entries that were not re-added during the last 50
        if (accessCounter % 50 == 0) {
            // Example: the 100th addition stamps 99 and raises accessCounter to 100, so entries
            // stamped below 50 are removed, leaving views added or re-added in calls 51 through
            // 100.
            evictOldEntries(accessCounter - 50);
        }
        if (!viewAlreadyTracked) {
            onViewAdded(view);
        }
    }

    /* package */ void removeView(View view) {
        trackedViews.remove(view);
    }

    public void clear() {
        trackedViews.clear();
    }

    /**
     * clear() and remove the listener {@link VisibilityTracker.Listener}
     */
    public void destroy() {
        destroyCounter++;
        clear();
        listener = null;
    }

    /**
     * Called only for views that were not in the map before this addition, after any eviction.
     */
    protected abstract void onViewAdded(View view);

    private void evictOldEntries(long minKeep) {
        for (Map.Entry<View, TrackedEntry> entry : trackedViews.entrySet()) {
            long entryAccessOrder = entry.getValue().accessOrder;
            if (entryAccessOrder < minKeep) {
                staleViews.add(entry.getKey());
            }
        }
        for (View staleView : staleViews) {
            removeView(staleView);
        }
        staleViews.clear();
    }

    public void dump(Printer pw, String prefix) {
        pw.println(prefix + "VisibilityTracker (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        for (Map.Entry<View, TrackedEntry> tracked : trackedViews.entrySet()) {
            if (tracked.getKey() instanceof NativeAdView) {
                ((NativeAdView) tracked.getKey()).dump(pw, prefix + "  ");
            } else {
                pw.println(prefix + "  " + tracked.getKey().toString());
            }
        }
    }

    @Override
    public String toString() {
        return "accessCounter:" + accessCounter
                + ", destroyCounter:" + destroyCounter;
    }

    /* package */ static class TrackedEntry {
        private final long accessOrder;
        private final VisibilityOptions options;
        private final VisibilityChecker checker;

        private TrackedEntry(long accessOrder, VisibilityChecker checker, VisibilityOptions options) {
            this.accessOrder = accessOrder;
            this.options = options;
            this.checker = checker;
        }

        boolean checkVisible(View view) {
            return checker.isVisible(view, options);
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------- Inner classes

    public interface Listener {
        void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews);
    }

    /* package */ class VisibilityCheckTask implements Runnable {

        /**
         * Both lists are reused across runs and cleared after the listener returns, so a listener
         * must copy them to keep their contents.
         */
        private final ArrayList<View> invisibleViews = new ArrayList<>();
        private final ArrayList<View> visibleViews = new ArrayList<>();

        @Override
        public void run() {
            for (Map.Entry<View, TrackedEntry> entry : trackedViews.entrySet()) {
                View view = entry.getKey();
                TrackedEntry data = entry.getValue();

                if (data.checkVisible(view)) {
                    visibleViews.add(view);
                } else {
                    invisibleViews.add(view);
                }
            }

            if (listener != null) {
                listener.onVisibilityChanged(visibleViews, invisibleViews);
            }

            visibleViews.clear();
            invisibleViews.clear();
        }
    }

}

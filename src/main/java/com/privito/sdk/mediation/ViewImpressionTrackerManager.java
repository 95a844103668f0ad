/*
 * Keeps one ViewImpressionTracker per view in a hash map, replaces any earlier tracker for the
 * same view, and destroys every tracker on clear.
 */
package com.privito.sdk.mediation;

import android.util.Printer;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ViewImpressionTrackerManager {

    final Map<View, ViewImpressionTracker> trackers = new HashMap<>();

    public boolean add(View view, ViewImpressionTracker.Listener listener, ImpressionOptions impressionOptions, VisibilityChecker checker) {
        ViewImpressionTracker oldTracker = trackers.get(view);
        if (oldTracker != null) {
            // The old tracker is destroyed first, so two trackers never time the same view at
            // once; false means from could not build a new tracker.
            oldTracker.destroy();
        }
        ViewImpressionTracker tracker = ViewImpressionTracker.from(view, listener, impressionOptions, checker);
        if (tracker != null) {
            trackers.put(view, tracker);
            return true;
        }
        return false;
    }

    public void clear() {
        for (ViewImpressionTracker tracker : trackers.values()) {
            tracker.destroy();
        }
        trackers.clear();
    }

    public void dump(Printer pw, String prefix) {
        for (ViewImpressionTracker tracker : trackers.values()) {
            tracker.dump(pw, prefix + "  ");
        }
    }
}

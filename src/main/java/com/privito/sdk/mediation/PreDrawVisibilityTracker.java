/*
 * Runs the base tracker's visibility check on the main thread, driven by the window's pre-draw
 * events. onViewAdded registers this object once per root ViewTreeObserver and asks for a check.
 * Each pre-draw also asks for one, and the scheduled flag lets only one delayed check be pending
 * at a time. destroy() unhooks from every live observer, cancels the pending check and resets the
 * flag before the base cleanup.
 */
package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.utils.ViewTreeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the tracked views on the main thread after their window is drawn, at most once per
 * THROTTLE_MILLIS, plus once when a view is added.
 */
public class PreDrawVisibilityTracker extends VisibilityTracker implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Delay before a requested check runs, in milliseconds. Pre-draws during the delay add no
     * further checks.
     */
    static final int THROTTLE_MILLIS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkTask = new PreDrawCheckTask();
    /**
     * Observers this tracker listens to, so views that share a window register the listener only
     * once.
     */
    private final List<ViewTreeObserver> observers = new ArrayList<>();
    private boolean scheduled;

    /* package */ PreDrawVisibilityTracker() {
        super();
    }

    @Override
    protected void onViewAdded(View view) {
        final View rootView = ViewTreeUtils.getRootView(view);
        if (rootView != null) {
            final ViewTreeObserver observer = rootView.getViewTreeObserver();
            // Adding a listener to an observer that is no longer alive throws, so such observers
            // are skipped.
            if (observer.isAlive() && !observers.contains(observer)) {
                observer.addOnPreDrawListener(this);
                observers.add(observer);
            }
        }
        scheduleCheck();
    }

    @Override
    public boolean onPreDraw() {
        scheduleCheck();
        // Returning true lets the draw go ahead.
        return true;
    }

    private void scheduleCheck() {
        // Example: ten pre-draws within 100 ms post one check. The next pre-draw after that check
        // has started posts another.
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(checkTask, THROTTLE_MILLIS);
        }
    }

    @Override
    public void destroy() {
        for (ViewTreeObserver observer : observers) {
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
        }
        observers.clear();
        handler.removeCallbacks(checkTask);
        scheduled = false;
        super.destroy();
    }

    /* package */ class PreDrawCheckTask extends VisibilityCheckTask {
        @Override
        public void run() {
            // The flag is cleared before the check runs, so a draw during the check can schedule
            // the next one.
            scheduled = false;
            super.run();
        }
    }
}

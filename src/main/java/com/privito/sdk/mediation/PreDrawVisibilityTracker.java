package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.utils.ViewTreeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the tracked views on the main thread, at most once per THROTTLE_MILLIS after any pre-draw
 * of a tracked view's root.
 */
public class PreDrawVisibilityTracker extends VisibilityTracker implements ViewTreeObserver.OnPreDrawListener {

    public static final int THROTTLE_MILLIS = 100;
    private final List<WeakReference<ViewTreeObserver>> treeObservers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkTask = new PreDrawCheckTask();
    private boolean scheduled;

    @Override
    public void destroy() {
        handler.removeCallbacks(checkTask);
        scheduled = false;
        for (WeakReference<ViewTreeObserver> observerRef : treeObservers) {
            ViewTreeObserver observer = observerRef.get();
            if (observer != null && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
        }
        treeObservers.clear();
        super.destroy();
    }

    @Override
    protected void onViewAdded(View view) {
        View rootView = ViewTreeUtils.getRootView(view);
        if (rootView != null) {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            if (observer != null && observer.isAlive() && !isHooked(observer)) {
                observer.addOnPreDrawListener(this);
                treeObservers.add(new WeakReference<>(observer));
            }
        }
        scheduleCheck();
    }

    @Override
    public boolean onPreDraw() {
        scheduleCheck();
        // Never cancels the draw.
        return true;
    }

    private boolean isHooked(ViewTreeObserver observer) {
        for (WeakReference<ViewTreeObserver> observerRef : treeObservers) {
            if (observerRef.get() == observer) {
                return true;
            }
        }
        return false;
    }

    private void scheduleCheck() {
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(checkTask, THROTTLE_MILLIS);
        }
    }

    /* package */ class PreDrawCheckTask extends VisibilityCheckTask {
        @Override
        public void run() {
            scheduled = false;
            super.run();
        }
    }
}

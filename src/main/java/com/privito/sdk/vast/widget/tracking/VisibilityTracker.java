/*
 * Reports changes in a view's on-screen visibility to a listener. Construction adds the tracker to
 * the root view's ViewTreeObserver as a pre-draw listener and schedules a first check, and each
 * pre-draw schedules another. Checks run 200 ms later on the handler, with at most one pending.
 * The listener hears only when the result differs from the last one, and stop detaches everything.
 */
package com.privito.sdk.vast.widget.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.vast.util.VASTLog;

import java.lang.ref.WeakReference;

public class VisibilityTracker implements ViewTreeObserver.OnPreDrawListener {
    private static final int MIN_DELAY_SHOW_TIME = 200; //ms

    private final View view;
    private final VisibilityCheckTask checkTask;
    private final Handler handler;
    private boolean scheduled;
    private final VisibilityChecker checker;
    private VisibilityListener listener;
    /**
     * This is null before the first check, so the first result always counts as a change.
     */
    private Boolean lastVisible;
    /**
     * Held weakly so the tracker does not keep the observer alive. register compares against it so
     * it does not add itself twice to the same observer.
     */
    WeakReference<ViewTreeObserver> observerRef;

    public VisibilityTracker(View view) {
        // With this constructor the whole view must be on screen.
        this(view, 100);
    }

    public VisibilityTracker(View view, int minPercent) {
        this(view, new ViewVisibilityChecker(minPercent), new Handler(Looper.getMainLooper()));
    }

    VisibilityTracker(View view, VisibilityChecker checker, Handler handler) {
        this.handler = handler;
        this.view = view;
        this.checker = checker;

        checkTask = new VisibilityCheckTask();
        register(view);
    }

    /**
     * Prefers the Activity's decor view, then the content view under the root, then the root
     * itself. It returns null only when there is no root view.
     */
    private static View findRootView(View view) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            return ((Activity) context).getWindow().getDecorView();
        }

        View rootView = view.getRootView();
        if (rootView != null) {
            // Prefer the "content" view, fall back to the root view
            final View content = rootView.findViewById(android.R.id.content);
            if (content != null) {
                return content;
            } else {
                return rootView;
            }
        }
        return null;
    }

    private void scheduleCheck() {
        // Merges pre-draw calls: while a check is queued, further calls do nothing until the task
        // clears the flag.
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(checkTask, MIN_DELAY_SHOW_TIME);
        }
    }

    private void register(final View view) {
        final View root = findRootView(view);

        if (root == null) {
            VASTLog.e("Can't add OnPreDrawListener for a view without root");
            return;
        }

        final ViewTreeObserver nowTreeObserver = root.getViewTreeObserver();
        final ViewTreeObserver lastTreeObserver = observerRef == null ? null : observerRef.get();

        // Gives up only when the current observer is dead and no earlier observer is still
        // referenced.
        if (!nowTreeObserver.isAlive() && lastTreeObserver == null) {
            VASTLog.e("Can't add OnPreDrawListener for a view without alive ViewTreeObserver");
            return;
        }

        // If we have new view tree observer...
        if (!nowTreeObserver.equals(lastTreeObserver)) {
            // Add new observer and save it
            nowTreeObserver.addOnPreDrawListener(this);
            observerRef = new WeakReference<>(nowTreeObserver);
        }

        scheduleCheck();
    }

    /**
     * Removes the listener only from an observer that is still alive. It then clears the
     * reference, the schedule flag, the queued handler messages and the listener.
     */
    public void stop() {
        if (observerRef != null) {
            final ViewTreeObserver oldObserver = observerRef.get();
            if (oldObserver != null && oldObserver.isAlive()) {
                oldObserver.removeOnPreDrawListener(this);
            }
            observerRef.clear();
        }

        scheduled = false;
        handler.removeMessages(0);
        listener = null;
    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onPreDraw() {
        scheduleCheck();
        // Returning true lets the draw go ahead.
        return true;
    }

    class VisibilityCheckTask implements Runnable {
        @Override
        public void run() {
            scheduled = false;
            final boolean visible = checker.isVisible(view);
            // A check that runs with no listener set still stores its result, so a listener set
            // afterwards hears only of later changes.
            if (lastVisible == null || lastVisible != visible) {
                lastVisible = visible;
                if (listener != null) {
                    listener.onVisibilityChanged(view, lastVisible);
                }
            }
        }
    }

    public interface VisibilityListener {
        void onVisibilityChanged(View view, boolean visible);
    }
}

/*
 * Reports whether a single view is visible by hooking the pre-draw callback of its root view tree
 * and keeping at most one pending check, posted 100 ms later on the main thread. Each check asks
 * the supplied VisibilityChecker and calls the listener's visible or invisible method. If the view
 * has been garbage-collected, the tracker destroys itself instead. Only weak references to the
 * view and the tree observer are held, so tracking does not keep them alive. stop and resume
 * detach and reattach the hook, and destroy also drops both references.
 */
package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.util.Printer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.utils.ViewTreeUtils;

import java.lang.ref.WeakReference;

public class ViewVisibilityTracker implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Delay between a pre-draw signal and the check it triggers; pre-draws inside that window add
     * no extra checks.
     */
    public static final int THROTTLE_MILLIS = 100;
    private final WeakReference<ViewTreeObserver> treeObserverRef;
    private final WeakReference<View> viewRef;
    private final Handler handler;
    private final Runnable checkRunnable;
    private Listener listener;
    /**
     * True while checkRunnable is posted and has not yet run; it collapses a burst of pre-draw
     * calls into one check.
     */
    private boolean scheduled;

    private ViewVisibilityTracker(View view,
                                  VisibilityChecker checker, VisibilityOptions options,
                                  ViewTreeObserver viewTreeObserver) {
        this(view, checker, options, viewTreeObserver, new Handler(Looper.getMainLooper()));
    }

    private ViewVisibilityTracker(final View view,
                                  final VisibilityChecker checker, final VisibilityOptions options,
                                  ViewTreeObserver viewTreeObserver, Handler handler) {
        this.handler = handler;
        this.treeObserverRef = new WeakReference<>(viewTreeObserver);
        this.viewRef = new WeakReference<>(view);
        this.checkRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared at the start so any later pre-draw can post the next check.
                scheduled = false;
                View visibilityView = viewRef.get();
                if (visibilityView != null) {
                    if (listener != null) {
                        if (checker.isVisible(visibilityView, options)) {
                            listener.onViewVisible(visibilityView);
                        } else {
                            listener.onViewInvisible(visibilityView);
                        }
                    }
                } else {
                    destroy();
                }
            }
        };
        viewTreeObserver.addOnPreDrawListener(this);
        // The first check is posted without waiting for a draw, so a view that is already on
        // screen still gets reported.
        scheduleCheck();
    }

    /**
     * Returns null when the view has no root or the root's tree observer is no longer alive.
     */
    public static ViewVisibilityTracker from(View view, VisibilityOptions options, VisibilityChecker checker) {
        View rootView = ViewTreeUtils.getRootView(view);
        if (rootView != null) {
            ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
            if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                return new ViewVisibilityTracker(view, checker, options, viewTreeObserver);
            }
        }
        return null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        // This resets scheduled along with the pending run, so resume can post a new check.
        handler.removeCallbacks(checkRunnable);
        scheduled = false;
        ViewTreeObserver viewTreeObserver = treeObserverRef.get();
        // ViewTreeObserver throws if used after it dies, so removal is skipped once the tree is
        // gone.
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(this);
        }
    }

    public void resume() {
        ViewTreeObserver viewTreeObserver = treeObserverRef.get();
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnPreDrawListener(this);
            scheduleCheck();
        }
    }

    public void destroy() {
        stop();
        treeObserverRef.clear();
        viewRef.clear();
    }

    public View getView() {
        return viewRef.get();
    }

    // --------------------------------------------------------------------------------
    // ----------------------------------------------------------- ViewTreeObserver.OnPreDrawListener implementation

    @Override
    public boolean onPreDraw() {
        scheduleCheck();
        // Returning true lets the draw go ahead; the tracker only watches.
        return true;
    }

    private void scheduleCheck() {
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(checkRunnable, THROTTLE_MILLIS);
        }
    }

    public void dump(Printer pw, String prefix) {
        pw.println(prefix + "ViewVisibilityTracker(scheduled:" + scheduled + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        pw.println(prefix + "  trackedView:");
        View view = viewRef.get();
        if (view instanceof NativeAdView) {
            ((NativeAdView) view).dump(pw, prefix + "    ");
        } else {
            pw.println(prefix + "    " + view);
        }
    }

    // ----------------------------------------------------------- Inner classes

    public interface Listener {
        void onViewVisible(View view);
        void onViewInvisible(View view);
    }

}

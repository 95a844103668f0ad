/*
 * Decides when ad views have been visible long enough to count, keeping one ViewabilityTracker per
 * ad. Views not yet attached wait in pendingViews until attached, and attached views move to
 * trackedViews. A pre-draw listener on the observed root schedules a check on the main looper 200
 * ms later. The check resumes or pauses each tracker by visibility, starts it once visible long
 * enough, and repeats while any visible tracker is still waiting. Losing window focus pauses every
 * tracker. stopTracking and release pause trackers, report impressions and drop them from every
 * map.
 */
package com.nornera.android.ads.private_;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.nornera.android.ads.core.errors.AdsErrorReporting;
import com.nornera.android.core.log.CriticalErrorManager;
import com.nornera.android.core.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewTracking
{
    private static final String LOG_TAG = Logger.makeTag(ViewTracking.class);

    private final AdVisibilityChecker checker;

    /**
     * Strong map from ad to its tracker, so there is at most one tracker per ad, whatever the
     * number of views.
     */
    HashMap<Advertisement, ViewabilityTracker> trackers;
    /**
     * Weak keys let garbage-collected views fall out on their own. attachTracker keeps each
     * tracker mapped from at most one view.
     */
    WeakHashMap<View, ViewabilityTracker> trackedViews;
    WeakHashMap<View, ViewabilityTracker> pendingViews;
    /**
     * Only one root view is observed at a time, and it is held weakly so tracking does not keep a
     * window alive.
     */
    WeakReference<View> rootView;

    private final VisibilityCheckTask checkTask;
    private final Handler handler;
    /**
     * Coalesces requests so that at most one check is posted at a time.
     */
    private boolean checkScheduled;

    ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Stays null below API 18, where window-focus listeners do not exist.
     */
    ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener;

    public interface Callback
    {
        void onViewable();
    }

    class VisibilityCheckTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // The flag is cleared before checking so that scheduleCheck below can post the
                // next run.
                checkScheduled = false;
                boolean reschedule = false;
                for(Map.Entry<View, ViewabilityTracker> entry : trackedViews.entrySet())
                    reschedule = checkTracker(entry.getKey(), entry.getValue()) || reschedule;
                if(reschedule)
                    scheduleCheck();
            } catch(Throwable e)
            {
                CriticalErrorManager.notifyError(LOG_TAG, e, AdsErrorReporting.CONFIG, true);
            }
        }

        /**
         * Returns true only for a view that is visible but whose tracker has not yet met its
         * duration. A hidden view just pauses its tracker, and the next pre-draw triggers a new
         * check.
         */
        private boolean checkTracker(View view, ViewabilityTracker tracker)
        {
            boolean reschedule = false;
            if(view != null && tracker != null)
            {
                if(checker.isVisible(view, tracker.getMinVisiblePercent(view.getContext())))
                {
                    tracker.resume();
                    if(!tracker.isStarted())
                    {
                        if(checker.meetsDuration(tracker.getElapsedTime(), tracker.getCheckInterval(view.getContext())))
                            tracker.start(view.getContext());
                        else
                            reschedule = true;
                    }
                }
                else
                {
                    tracker.pause();
                }
            }
            return reschedule;
        }
    }

    public ViewTracking()
    {
        this(new AdVisibilityChecker());
    }

    public ViewTracking(AdVisibilityChecker checker)
    {
        this.checker = checker;
        this.trackers = new HashMap<>();
        this.trackedViews = new WeakHashMap<>();
        this.pendingViews = new WeakHashMap<>();
        this.rootView = new WeakReference<>(null);
        this.checkTask = new VisibilityCheckTask();
        // Bound to the main looper so checks run on the UI thread, where the views can be read.
        this.handler = new Handler(Looper.getMainLooper());
        this.checkScheduled = false;
        this.preDrawListener = new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                try
                {
                    // Returning true lets the frame draw. Returning false after an error cancels
                    // that drawing pass.
                    scheduleCheck();
                    return true;
                } catch(Throwable e)
                {
                    CriticalErrorManager.notifyError(LOG_TAG, e, AdsErrorReporting.CONFIG, true);
                    return false;
                }
            }
        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            this.windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener()
            {
                @Override
                public void onWindowFocusChanged(boolean hasFocus)
                {
                    // Only focus loss is handled. Trackers stay paused until a later check finds
                    // their view visible and resumes them.
                    if(!hasFocus)
                    {
                        try
                        {
                            for(ViewabilityTracker tracker : trackers.values())
                                tracker.pause();
                        } catch(Throwable e)
                        {
                            CriticalErrorManager.notifyError(LOG_TAG, e, AdsErrorReporting.CONFIG, true);
                        }
                    }
                }
            };
        }
    }

    public void startTracking(Advertisement ad, View view)
    {
        startTracking(ad, view, null);
    }

    public void startTracking(Advertisement ad, View view, final Callback callback)
    {
        // Skipped when this view is already tracked for an equal ad. If the ad already has a
        // tracker, it is reused and this call's callback is not used.
        if(!trackedViews.containsKey(view) || !trackedViews.get(view).getAd().equals(ad))
        {
            ViewabilityTracker tracker = trackers.get(ad);
            if(tracker == null)
            {
                tracker = new ViewabilityTracker(ad, callback);
                trackers.put(ad, tracker);
            }
            if(ViewVisibility.isAttached(view))
                attachTracker(view, tracker);
            else
            {
                pendingViews.put(view, tracker);
                // A one-shot listener: it removes itself on the first attach.
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
                {
                    @Override
                    public void onViewAttachedToWindow(View v)
                    {
                        try
                        {
                            v.removeOnAttachStateChangeListener(this);
                            // remove returns null when stopTracking or release dropped the pending
                            // entry before attach, so a stopped ad is not tracked.
                            ViewabilityTracker tracker = pendingViews.remove(v);
                            if(tracker != null)
                            {
                                attachTracker(v, tracker);
                            }
                        } catch(Throwable e)
                        {
                            CriticalErrorManager.notifyError(LOG_TAG, e, AdsErrorReporting.CONFIG, true);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v)
                    {
                        // Do nothing
                    }
                });
            }
        }
    }

    private void attachTracker(View view, ViewabilityTracker tracker)
    {
        View currentRoot = view.getRootView();
        // A new root gets the listeners. If the root's observer is not alive, no pre-draw check
        // would ever run, so the tracker is started at once.
        if(!currentRoot.equals(rootView.get()))
        {
            this.rootView = new WeakReference<>(currentRoot);
            boolean success = addListeners(currentRoot, preDrawListener, windowFocusListener);
            if(!success)
                tracker.start(view.getContext());
        }
        // Drops any earlier view of this tracker, so moving an ad to a new view leaves only the
        // new view tracked.
        if(trackedViews.containsValue(tracker))
            trackedViews.values().remove(tracker);
        trackedViews.put(view, tracker);
        scheduleCheck();
    }

    /**
     * The context comes from the observed root and is null once that root has been collected.
     */
    public void stopTracking(Advertisement ad)
    {
        ViewabilityTracker tracker = trackers.get(ad);
        if(tracker != null)
        {
            releaseTracker(getCurrentContext(), tracker);
        }
    }

    private void releaseTracker(Context context, ViewabilityTracker tracker)
    {
        tracker.pause();
        tracker.reportImpression(context);
        // The tracker is removed from all three maps before release, so no check, focus loss or
        // pending attach reaches it afterwards.
        if(trackedViews.containsValue(tracker))
            trackedViews.values().remove(tracker);
        if(pendingViews.containsValue(tracker))
            pendingViews.values().remove(tracker);
        trackers.remove(tracker.getAd());
        tracker.release();
    }

    /**
     * False for unknown or stopped ads, since stopTracking removes the tracker.
     */
    public boolean isViewable(Advertisement ad)
    {
        ViewabilityTracker tracker = trackers.get(ad);
        return tracker != null && tracker.isStarted();
    }

    /**
     * After release the listeners are null, so a later attachTracker adds none and only its own
     * scheduleCheck posts a check.
     */
    public void release()
    {
        removeListeners(rootView.get(), preDrawListener, windowFocusListener);
        preDrawListener = null;
        windowFocusListener = null;
        Context context = getCurrentContext();
        // Iterates over a copy because releaseTracker removes entries from trackers.
        for(ViewabilityTracker tracker : new ArrayList<>(trackers.values()))
            releaseTracker(context, tracker);
        trackers.clear();
        trackedViews.clear();
        pendingViews.clear();
    }

    private Context getCurrentContext()
    {
        View root = rootView.get();
        return root != null ? root.getContext() : null;
    }

    /**
     * Does nothing when a check is pending or no view is tracked. The 200 ms delay folds many
     * pre-draw calls into one check.
     */
    private void scheduleCheck()
    {
        if(!checkScheduled && !trackedViews.isEmpty())
        {
            checkScheduled = true;
            handler.postDelayed(checkTask, 200L);
        }
    }

    /**
     * Success means the observer was alive, even when both listeners are null.
     */
    private static boolean addListeners(View rootView, ViewTreeObserver.OnPreDrawListener preDrawListener,
                                        ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener)
    {
        boolean success = false;
        if(rootView != null)
        {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            if(observer.isAlive())
            {
                success = true;
                if(preDrawListener != null)
                    observer.addOnPreDrawListener(preDrawListener);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && windowFocusListener != null)
                    observer.addOnWindowFocusChangeListener(windowFocusListener);
            }
        }
        return success;
    }

    private static boolean removeListeners(View rootView, ViewTreeObserver.OnPreDrawListener preDrawListener,
                                           ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener)
    {
        boolean success = false;
        // Does nothing once preDrawListener is null, so a second release leaves the observer
        // alone.
        if(rootView != null && preDrawListener != null)
        {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            if(observer.isAlive())
            {
                success = true;
                observer.removeOnPreDrawListener(preDrawListener);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    observer.removeOnWindowFocusChangeListener(windowFocusListener);
            }
        }
        return success;
    }
}

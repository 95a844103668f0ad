/*
 * Static view helpers for visibility and attachment used by the ad tracking code: detaching from a
 * parent, detecting scrollable ancestors, version-dependent listener removal and attachment
 * checks, screen rectangles, and a visible-area threshold test.
 */
package com.nornera.android.ads.private_;

import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.nornera.android.core.util.AndroidSupportDependencyHelper;
import com.nornera.android.core.util.ScreenHelper;

public final class ViewVisibility
{
    /**
     * Shared scratch rectangle, overwritten by each isVisibleEnough call, so calls must not
     * overlap across threads.
     */
    private static final Rect tempRect = new Rect();

    public static boolean removeFromParent(View view)
    {
        // Returns false, leaving the view untouched, when it has no parent or the parent is not a
        // ViewGroup.
        if(view == null || view.getParent() == null || !(view.getParent() instanceof ViewGroup))
            return false;
        ((ViewGroup) view.getParent()).removeView(view);
        return true;
    }

    public static boolean isInScrollableParent(View v)
    {
        if(v != null)
        {
            ViewParent viewParent = v.getParent();
            while(viewParent != null)
            {
                // RecyclerView is tested only when available, and the short-circuit avoids loading
                // that class otherwise.
                if(viewParent instanceof ScrollView || viewParent instanceof ListView || viewParent instanceof
                        GridView ||
                           (AndroidSupportDependencyHelper.isRecyclerViewAvailable() && viewParent instanceof RecyclerView))
                    return true;
                viewParent = viewParent.getParent();
            }
        }
        return false;
    }


    @SuppressWarnings("deprecation")
    public static void removeGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener
            listener)
    {
        if(observer != null)
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                observer.removeGlobalOnLayoutListener(listener);
            else
                observer.removeOnGlobalLayoutListener(listener);
        }
    }

    public static boolean isAttached(View view)
    {
        if(view != null)
        {
            // isAttachedToWindow exists from API 19. Earlier versions use a non-null handler,
            // which a view has only while attached.
            if(Build.VERSION.SDK_INT < 19)
            {
                return view.getHandler() != null;
            } else
            {
                return view.isAttachedToWindow();
            }
        }
        return false;
    }

    public static boolean getScreenRect(View view, Rect rect)
    {
        if(view != null)
        {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // For example, location (10,20) with size 100x50 gives the rect (10,20,110,70).
            rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            return true;
        }
        return false;
    }

    /**
     * Any visible pixel is enough.
     */
    public static boolean isVisible(View view)
    {
        return isVisibleEnough(view, 0);
    }

    public static boolean isVisibleEnough(View v, int minPercentage)
    {
        // A hidden window, a detached view or a screen that is off fails before any geometry is
        // computed.
        if(v == null || v.getWindowVisibility() != View.VISIBLE || !isAttached(v) || !ScreenHelper.isScreenOn(v.getContext()))
            return false;
        Object parent = v;
        // Walks up through View ancestors only, stopping at the first parent that is not a View.
        // Any hidden or fully transparent ancestor makes the view not visible.
        while(parent instanceof View)
        {
            View pv = (View) parent;
            if(pv.getVisibility() != View.VISIBLE)
                return false;
            else if(pv.getAlpha() <= 0.0f)
                return false;
            parent = pv.getParent();
        }
        if(!v.getGlobalVisibleRect(tempRect))
            return false;
        if(minPercentage > 0)
        {
            // Uses long arithmetic so large areas times 100 cannot overflow int. The test is
            // strict: a 100x100 view at 50% needs more than 5000 visible pixels, so exactly half
            // fails.
            long visibleArea = (long) tempRect.height() * tempRect.width();
            long totalArea = (long) v.getHeight() * v.getWidth();
            return totalArea > 0 && visibleArea * 100 > totalArea * minPercentage;
        }
        return true;
    }
}

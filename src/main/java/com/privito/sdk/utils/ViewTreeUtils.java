/*
 * Measures how much of a view shows on screen and finds the top of its view tree.
 */
package com.privito.sdk.utils;

import android.graphics.Rect;
import android.view.View;

/**
 * Helpers on a view's place in its window.
 */
public final class ViewTreeUtils {

    private ViewTreeUtils() {
    }

    /**
     * Share of the view's area that is on screen, 0 to 1; 0 for a view without size or off screen.
     */
    public static float getVisibleFraction(View view) {
        // Multiplied as long to avoid int overflow on large views.
        final long totalArea = (long) view.getWidth() * view.getHeight();
        if (totalArea <= 0) {
            return 0f;
        }
        final Rect visibleRect = new Rect();
        if (!view.getGlobalVisibleRect(visibleRect)) {
            return 0f;
        }
        // Example: a 100 x 200 view with a visible rect of 100 x 50 gives 5000 / 20000 = 0.25.
        return (float) ((long) visibleRect.width() * visibleRect.height()) / totalArea;
    }

    /**
     * The top view of the view's window, or of its detached tree while the view is not attached;
     * that tree's observer joins the window's when the tree is attached.
     */
    public static View getRootView(View view) {
        if (view == null) {
            return null;
        }
        return view.getRootView();
    }
}

/*
 * Decides whether a view counts as visible by comparing the on-screen part of its area with a
 * fixed percentage of its full area.
 */
package com.privito.sdk.vast.widget.tracking;

import android.graphics.Rect;
import android.view.View;

public class ViewVisibilityChecker implements VisibilityChecker {
    /**
     * One Rect is shared by every instance and is overwritten on each check.
     */
    private static final Rect visibleRect = new Rect();
    private final int minPercent;

    ViewVisibilityChecker(final int minPercent) {
        this.minPercent = minPercent;
    }

    @Override
    public boolean isVisible(final View view) {
        if (view != null && view.getVisibility() == View.VISIBLE && view.getParent() != null) {
            // The long multiply stops a large width times height from overflowing int.
            final long totalViewArea = view.getHeight() * (long)view.getWidth();
            if (totalViewArea > 0 && view.getGlobalVisibleRect(visibleRect)) {
                // Visible when at least minPercent of the view's area is on screen
                final long visibleViewArea = 100L * visibleRect.height() * visibleRect.width();
                // Multiplying by 100 avoids integer division. For example, a 200x100 view with
                // 200x50 on screen gives 1,000,000 against 20,000 × 50, so it is visible at 50.
                if (visibleViewArea >= totalViewArea * minPercent) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Judges a view visible when it is shown, has a parent and a positive area, and at least
 * minVisiblePercent of that area lies in its on-screen clipped rectangle.
 */
package com.privito.sdk.mediation;

import android.graphics.Rect;
import android.view.View;

public class StandaloneVisibilityChecker implements VisibilityChecker {

    private static final Rect visibleRect = new Rect();

    @Override
    public boolean isVisible(View view, VisibilityOptions option) {
        if (view == null || view.getVisibility() != View.VISIBLE || view.getParent() == null) {
            return false;
        }

        long totalArea = (long) view.getHeight() * view.getWidth();
        if (totalArea <= 0) {
            return false;
        }

        if (!view.getGlobalVisibleRect(visibleRect)) {
            return false;
        }

        long visibleArea = (long) visibleRect.height() * visibleRect.width();
        // Cross-multiplied instead of divided: a 200x100 view needing 50% passes with 10000
        // visible, since 1000000 >= 1000000.
        return 100 * visibleArea >= totalArea * option.minVisiblePercent;
    }
}

package com.privito.sdk.mediation;

import android.view.View;

import com.privito.sdk.utils.ViewTreeUtils;

/**
 * Enhanced {@link VisibilityChecker} that also validates that the specified view hierarchy
 * is also 'visible', i.e. each view's {@link View#getVisibility()} has {@link View#VISIBLE}
 * and the window is in the foreground as returned by {@link View#getWindowVisibility()}.
 */
public class HierarchyVisibilityChecker extends StandaloneVisibilityChecker {
    /**
     * The cheap window check runs first, so the parent walk happens only if the base check passes.
     */
    @Override
    public boolean isVisible(View view, VisibilityOptions options) {
        return view != null &&
                view.getWindowVisibility() == View.VISIBLE &&
                super.isVisible(view, options) &&
                isHierarchyVisible(view);
    }

    /**
     * Walks from the view up through every View parent; stops at the first non-View parent, such
     * as the view root.
     */
    static boolean isHierarchyVisible(View view) {
        // Assuming there are no loops of views
        Object element = view;
        while (element instanceof View) {
            View e = (View) element;
            // Any ancestor that is hidden or has no visible area makes the whole view invisible.
            if (ViewTreeUtils.getVisibleFraction(e) <= 0 ||
                    e.getVisibility() != View.VISIBLE) {
                return false;
            }
            element = e.getParent();
        }
        return true;
    }
}

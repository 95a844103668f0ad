/*
 * Contract for deciding whether a given view is visible.
 */
package com.privito.sdk.vast.widget.tracking;

import android.view.View;

public interface VisibilityChecker {
    boolean isVisible(View view);
}

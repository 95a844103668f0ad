/*
 * Decides whether a view currently counts as visible, judged against the share of it the given
 * options require.
 */
package com.privito.sdk.mediation;

import android.view.View;

public interface VisibilityChecker {

    boolean isVisible(View view, VisibilityOptions options);
}

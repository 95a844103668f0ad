/*
 * Gives the Facebook adapters one helper that takes a view out of its current parent, so the view
 * can be added to another container.
 */
package com.privito.sdk.mediation.facebook;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * View helpers for the Facebook adapters.
 */
final class Views {

    private Views() {
    }

    /**
     * Detaches the view from its parent, if it has one.
     */
    static void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        // A view with no parent, or with a parent that is not a ViewGroup, is left as it is,
        // because null fails instanceof.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}

/*
 * Read-only getters for a loaded native ad. The icon, image and rating may be null, so callers
 * check before binding.
 */
package com.privito.sdk.nativead.model;

import android.graphics.drawable.Drawable;

/**
 * The parts of a loaded native ad that a caller binds to its own views.
 */
public interface NativeAssets {

    String getTitle();

    String getText();

    String getCallToAction();

    /** The downloaded icon, or null. */
    Drawable getIcon();

    /** The downloaded main image, or null. */
    Drawable getImage();

    /** The star rating, or null. */
    Double getStarRating();

    AdChoice getAdChoice();
}

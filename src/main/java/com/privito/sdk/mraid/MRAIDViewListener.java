/*
 * Callbacks from MRAIDView to its host for load, expand and close. The boolean result of the
 * resize request decides whether the view enters the resized state.
 */
package com.privito.sdk.mraid;

/**
 * What an {@link MRAIDView} tells its host about the ad's state.
 */
public interface MRAIDViewListener {

    void mraidViewLoaded(MRAIDView mraidView);

    void mraidViewExpand(MRAIDView mraidView);

    void mraidViewClose(MRAIDView mraidView);

    boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);
}

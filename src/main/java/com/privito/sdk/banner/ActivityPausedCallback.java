/*
 * A one-method callback that LifecycleCallback combines with the resume and destroy callbacks.
 */
package com.privito.sdk.banner;

/**
 * Told when the activity that holds the ad is paused.
 */
public interface ActivityPausedCallback {

    void onActivityPaused();
}

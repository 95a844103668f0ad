/*
 * A one-method callback that LifecycleCallback combines with the pause and resume callbacks.
 */
package com.privito.sdk.banner;

/**
 * Told when the activity that holds the ad is destroyed; the ad is released then.
 */
public interface ActivityDestroyedCallback {

    void onActivityDestroyed();
}

/*
 * A one-method callback that LifecycleCallback combines with the pause and destroy callbacks.
 */
package com.privito.sdk.banner;

/**
 * Told when the activity that holds the ad is resumed.
 */
public interface ActivityResumedCallback {

    void onActivityResumed();
}

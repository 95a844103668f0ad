package com.privito.sdk.banner;

/**
 * The activity lifecycle calls an ad follows.
 */
public interface LifecycleCallback extends ActivityResumedCallback, ActivityPausedCallback, ActivityDestroyedCallback {
}

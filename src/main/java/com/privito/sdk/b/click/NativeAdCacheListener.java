/*
 * Declares two no-argument callbacks for the start and the end of playback.
 */
package com.privito.sdk.b.click;

/**
 * Told when the video of a native ad starts and when it plays to the end.
 */
public interface NativeAdCacheListener {

    void onVideoStarted();

    void onVideoCompleted();
}

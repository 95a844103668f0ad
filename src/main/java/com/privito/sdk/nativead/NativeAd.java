/*
 * Describes a native ad the SDK draws into a NativeAdView, whether the caller passes one in or the
 * ad returns one it renders itself. The ad also follows the activity's pause and resume, and it
 * can be destroyed.
 */
package com.privito.sdk.nativead;

import com.privito.sdk.banner.ActivityPausedCallback;
import com.privito.sdk.banner.ActivityResumedCallback;
import com.privito.sdk.banner.Ad;
import com.privito.sdk.listeners.NativeAdCallback;

/**
 * A native ad rendered into one of the template views (or a caller's NativeAdView).
 */
public interface NativeAd extends Ad, ActivityResumedCallback, ActivityPausedCallback {

    void renderAdView(NativeAdView adView);

    NativeAdView renderAdView();

    void setCallback(NativeAdCallback callback);

    NativeAdCallback getCallback();

    NativeAdView getAdView();

    void destroy();
}

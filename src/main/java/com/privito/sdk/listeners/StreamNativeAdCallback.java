package com.privito.sdk.listeners;

import android.support.annotation.Keep;

/**
 * Callback for the ads of an in-feed adapter; also told when the feed's ad settings can't be
 * loaded.
 */
@Keep
public interface StreamNativeAdCallback extends NativeAdCallback {

    /**
     * Called when the in-feed ad settings failed to load, so no ads are placed.
     */
    void onStreamAdLoadFailed();
}

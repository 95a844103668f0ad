/*
 * Loads native ads for the app to render: requestAd passes the request to AdRequester with the
 * NATIVE type and wraps each loaded ad in a new NativeAdResponse. Unlike the view classes it keeps
 * no load counter, so every request gets its own answer.
 */
package com.nornera.android.ads.nativeads;

import android.content.Context;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.private_.AdRequester;
import com.nornera.android.ads.private_.NativeAdvertisement;

/**
 * Requests native ads from the ad server.
 */
public final class NativeAdManager {

    public interface RequestListener {
        void onAdReceived(NativeAdResponse response);

        void onAdError(AdError error);
    }

    private NativeAdManager() {
    }

    /**
     * The answer reaches the listener on the main thread.
     */
    public static void requestAd(Context context, AdRequest request, final RequestListener listener) {
        // listener must not be null: both outcomes call it directly.
        AdRequester.request(context, request, AdType.NATIVE, new AdRequester.Listener<NativeAdvertisement>() {
            @Override
            public void onAdLoaded(NativeAdvertisement ad) {
                listener.onAdReceived(new NativeAdResponse(ad));
            }

            @Override
            public void onAdFailed(AdError error) {
                listener.onAdError(error);
            }
        });
    }
}

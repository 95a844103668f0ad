/*
 * Stand-in for the MoPub SDK's loaded native ad (com.mopub.nativeads.NativeAd): pairs an ad with
 * the renderer that supports it.
 */
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private final BaseNativeAd baseNativeAd;
    private final MoPubAdRenderer renderer;
    private MoPubNativeEventListener eventListener;
    private View preparedView;
    private boolean destroyed;

    NativeAd(BaseNativeAd baseNativeAd, MoPubAdRenderer renderer) {
        this.baseNativeAd = baseNativeAd;
        this.renderer = renderer;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Prepare only keeps the view; no impression or click is tracked and the event listener is
     * never called, unlike the SDK.
     */
    public void prepare(View view) {
        if (!destroyed) {
            preparedView = view;
        }
    }

    @SuppressWarnings("unchecked")
    public void renderAdView(View view) {
        if (!destroyed) {
            renderer.renderAdView(view, baseNativeAd);
        }
    }

    public void destroy() {
        destroyed = true;
        preparedView = null;
        eventListener = null;
    }
}

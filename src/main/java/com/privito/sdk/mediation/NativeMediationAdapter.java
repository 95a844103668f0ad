/*
 * Native-format adapter: renders the loaded ad into an SDK view, clears it and exposes an integer
 * id.
 */
package com.privito.sdk.mediation;

import com.privito.sdk.nativead.NativeAdView;

public interface NativeMediationAdapter extends MediationAdapter {

    /**
     * Binds the loaded ad into the view and tracks its impression with the checker and options.
     */
    void renderAdView(NativeAdView adView, VisibilityChecker visibilityChecker, ImpressionOptions impressionOptions);

    void clear();

    int getUniqueId();
}

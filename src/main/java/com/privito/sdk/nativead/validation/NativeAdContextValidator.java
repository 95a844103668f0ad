/*
 * Accepts an ad only if it is bound to this same Context object and, when both it and this
 * validator have a view, to the same view object; the context is checked first, and each rejection
 * logs a warning naming the mismatch.
 */
package com.privito.sdk.nativead.validation;

import android.content.Context;

import com.privito.sdk.banner.validation.AdValidator;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdView;

public class NativeAdContextValidator implements AdValidator<NativeAd> {

    private final Context context;
    private final NativeAdView adView;

    public NativeAdContextValidator(Context context, NativeAdView adView) {
        this.context = context;
        this.adView = adView;
    }

    @Override
    public boolean isValid(NativeAd ad) {
        if (ad.getContext() != context) {
            Logger.warn("Ad is already initialized for different context. Possible memory leak may occur.");
        } else if (ad.getAdView() != null && adView != null && ad.getAdView() != adView) {
            Logger.warn("Ad is already initialized with different ViewGroup.");
        } else {
            return true;
        }
        return false;
    }
}

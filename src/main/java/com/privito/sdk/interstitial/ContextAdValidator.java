/*
 * Accepts an interstitial ad only when its context is the very object this validator was built
 * with. Equality is by reference, not equals. A mismatch logs a warning and is rejected.
 */
package com.privito.sdk.interstitial;

import android.content.Context;

import com.privito.sdk.banner.validation.AdValidator;
import com.privito.sdk.logger.Logger;

class ContextAdValidator implements AdValidator<InterstitialAd> {
    private final Context context;

    ContextAdValidator(Context context) {
        this.context = context;
    }

    @Override
    public boolean isValid(InterstitialAd ad) {
        if (ad.getContext() != context) {
            Logger.warn("Ad is already initialized for different context. Possible memory leak may occur.");
            return false;
        }
        return true;
    }
}

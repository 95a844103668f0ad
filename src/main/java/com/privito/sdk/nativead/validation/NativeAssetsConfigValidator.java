/*
 * Accepts an ad only when its assets config equals the one held here, using the ad config's
 * equals; a mismatch logs a warning and rejects.
 */
package com.privito.sdk.nativead.validation;

import com.privito.sdk.banner.validation.AdValidator;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.nativead.NativeAssetsAd;
import com.privito.sdk.nativead.NativeAssetsConfig;

public class NativeAssetsConfigValidator implements AdValidator<NativeAssetsAd> {

    private final NativeAssetsConfig config;

    public NativeAssetsConfigValidator(NativeAssetsConfig config) {
        this.config = config;
    }

    @Override
    public boolean isValid(NativeAssetsAd ad) {
        // An ad whose config is null throws here.
        if (ad.getConfig().equals(config)) {
            return true;
        } else {
            Logger.warn("Ad is already initialized with different NativeAssetsConfig.");
        }
        return false;
    }
}

/*
 * Checks that a cached video ad can be reused for a request. It must have the same context
 * instance and the same close-button setting, and a warning is logged for whichever check fails
 * first.
 */
package com.privito.sdk.video;

import android.content.Context;

import com.privito.sdk.banner.validation.AdValidator;
import com.privito.sdk.logger.Logger;

class VideoAdMatcher implements AdValidator<VideoAd> {
    private final Context context;
    private boolean closeButtonEnabled;

    VideoAdMatcher(Context context, boolean closeButtonEnabled) {
        this.context = context;
        this.closeButtonEnabled = closeButtonEnabled;
    }

    @Override
    public boolean isValid(VideoAd ad) {
        boolean isValid = false;
        // This is a reference comparison, so a different Activity object rejects the ad even if it
        // is of the same class.
        if (ad.getContext() != context) {
            Logger.warn("Ad is already initialized for different activity. Possible memory leak may occur.");
        } else if (ad.isCloseButtonEnabled() != closeButtonEnabled) {
            // The printed value is the negation of the requested flag, which is the cached ad's
            // own setting.
            Logger.warn("Ad is already initialized with CloseButtonEnabled: " + !closeButtonEnabled);
        } else {
            isValid = true;
        }
        return isValid;
    }
}

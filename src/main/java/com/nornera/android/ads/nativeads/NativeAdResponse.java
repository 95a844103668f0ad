/*
 * Wraps one loaded native ad for an app that draws its own layout. The getters pass the ad's
 * assets through, registerImpression logs one impression through EventLogger, and performClick
 * opens the ad's click URL with an ACTION_VIEW intent.
 */
package com.nornera.android.ads.nativeads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.nornera.android.ads.private_.EventLogger;
import com.nornera.android.ads.private_.NativeAdvertisement;

/**
 * A native ad's assets, for the app to render, with its impression and click.
 */
public class NativeAdResponse {

    private final NativeAdvertisement ad;
    /**
     * Kept per response object: a second call on the same object logs nothing, while a new
     * response for the same ad would log again.
     */
    private boolean impressionRegistered;

    NativeAdResponse(NativeAdvertisement ad) {
        this.ad = ad;
    }

    public String getTitle() {
        return ad.getTitle();
    }

    public String getDescription() {
        return ad.getDescription();
    }

    public String getCallToAction() {
        return ad.getCallToAction();
    }

    public String getIconUrl() {
        return ad.getIconUrl();
    }

    public String getMainImageUrl() {
        return ad.getMainImageUrl();
    }

    public Double getRating() {
        return ad.getRating();
    }

    /**
     * Logs the ad's impression, once.
     */
    public void registerImpression(Context context) {
        if (!impressionRegistered) {
            impressionRegistered = true;
            // The ad type's server value labels the event, stamped with the current time in
            // milliseconds.
            EventLogger.getInstance(context).logImpression(ad, ad.getType().getValue(), System.currentTimeMillis());
        }
    }

    /**
     * Opens the ad's click URL outside the app.
     *
     * @return True when it was opened.
     */
    public boolean performClick(Context context) {
        // A null or empty click URL opens nothing and returns false.
        if (TextUtils.isEmpty(ad.getClickUrl())) {
            return false;
        }
        // NEW_TASK lets a non-activity context start the viewer.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // No installed app handles the URL: false.
            return false;
        }
    }
}

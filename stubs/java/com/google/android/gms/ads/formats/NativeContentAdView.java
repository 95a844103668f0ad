/*
 * Stand-in for Google Mobile Ads (the AdMob API before v20): no ad server is reached; every
 * request gets "no fill", delivered asynchronously on the main thread.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

/** The frame a content ad is shown in. */
public class NativeContentAdView extends NativeAdView {

    private View imageView;
    private View headlineView;
    private View bodyView;
    private View callToActionView;

    public NativeContentAdView(Context context) {
        super(context);
    }

    /**
     * These setters only keep the view; nothing here ties it to clicks or impressions, which the
     * SDK's asset views take part in.
     */
    public void setImageView(View view) {
        this.imageView = view;
    }

    public void setHeadlineView(View view) {
        this.headlineView = view;
    }

    public void setBodyView(View view) {
        this.bodyView = view;
    }

    public void setCallToActionView(View view) {
        this.callToActionView = view;
    }
}

/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, the 4.x API): no ad server is
 * reached; every load answers "no fill" (error 1001), posted to the main looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/** A banner view; it stays empty. */
public class AdView extends RelativeLayout implements Ad, NoFill.ListenerSource {

    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;
    private boolean autoRefresh = true;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Only clears a flag nothing reads; the SDK stops refreshing the banner.
     */
    public void disableAutoRefresh() {
        autoRefresh = false;
    }

    @Override
    public void loadAd() {
        NoFill.answer(this, this);
    }

    @Override
    public void destroy() {
        adListener = null;
        removeAllViews();
    }

    @Override
    public AdListener currentListener() {
        return adListener;
    }
}

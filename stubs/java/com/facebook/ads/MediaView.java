/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, the 4.x API): no ad server is
 * reached; every load answers "no fill" (error 1001), posted to the main looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/** Shows a native ad's cover image or video. */
public class MediaView extends RelativeLayout {

    private NativeAd nativeAd;

    public MediaView(Context context) {
        super(context);
    }

    /**
     * Only keeps the ad; the SDK's view shows its media.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}

/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, the 4.x API): no ad server is
 * reached; every load answers "no fill" (error 1001), posted to the main looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/** The AdChoices mark of a native ad. */
public class AdChoicesView extends RelativeLayout {

    private final NativeAd nativeAd;

    /**
     * Stays an empty layout and ignores expandable; the SDK's view shows the AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        this.nativeAd = nativeAd;
    }
}

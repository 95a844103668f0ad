/*
 * Stand-in for Google Mobile Ads (the AdMob API before v20): no ad server is reached; every
 * request gets "no fill", delivered asynchronously on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A native express ad view; it stays empty. */
public final class NativeExpressAdView extends AdView {

    /**
     * Extends AdView here; in the SDK both extend BaseAdView.
     */
    public NativeExpressAdView(Context context) {
        super(context);
    }
}

/*
 * Receives impression and click events carrying a native ad's data.
 */
package com.privito.sdk.b.click;

import com.privito.sdk.mediation.NativeAdData;

public interface NativeAdClickListener {

    void onAdImpression(NativeAdData.AdData adData);

    void onAdClicked(NativeAdData.AdData adData);
}

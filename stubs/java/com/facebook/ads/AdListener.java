/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, the 4.x API): no ad server is
 * reached; every load answers "no fill" (error 1001), posted to the main looper.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}

/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, the 4.x API): no ad server is
 * reached; every load answers "no fill" (error 1001), posted to the main looper.
 */
package com.facebook.ads;

/** A loadable ad. */
public interface Ad {
    void loadAd();

    void destroy();
}

/*
 * Records the wall-clock time an ad first became viewable and sends that time with its impression
 * event.
 */
package com.nornera.android.ads.private_;

import android.content.Context;

/**
 * Marks the moment an ad became viewable, once, and logs it as the ad's impression.
 */
class ViewTimer {

  private final Advertisement ad;
  /**
   * 0 means not started; after the first start it holds the epoch milliseconds that were logged.
   */
  private long startTime;

  ViewTimer(Advertisement ad) {
    this.ad = ad;
  }

  void start(Context context) {
    // Later calls do nothing, so each timer logs at most one impression; a null ad logs none.
    if (startTime == 0 && ad != null) {
      startTime = System.currentTimeMillis();
      EventLogger.getInstance(context).logImpression(ad, ad.getType().getValue(), startTime);
    }
  }
}

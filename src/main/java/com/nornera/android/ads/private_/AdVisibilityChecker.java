package com.nornera.android.ads.private_;

import android.view.View;

import com.nornera.android.ads.core.AdContentView;
import com.nornera.android.core.annotations.VisibleForTesting;

class AdVisibilityChecker {

  /**
   * Visible only when the visible share reaches the minimum and the ad counts as playing.
   */
  boolean isVisible(View adView, int minPercentVisible) {
    // Checks if the ad has at least the minimum visible percentage
    final boolean isVisiblePercentMeet = ViewVisibility.isVisibleEnough(adView, minPercentVisible);
    // Checks if the ad should be interacted (i.e. video is playing)
    return isVisiblePercentMeet && isAdViewPlaying(adView);
  }

  boolean meetsDuration(long elapsedMilliseconds, int minVisibleMilliseconds) {
    // The comparison is inclusive, so reaching exactly the minimum counts.
    return elapsedMilliseconds >= minVisibleMilliseconds;
  }

  @VisibleForTesting
  protected boolean isAdViewPlaying(View adView) {
    // Views that are not AdContentView always count as playing, so only their visible percentage
    // matters.
    if (adView instanceof AdContentView) {
      AdContentView adContentView = (AdContentView) adView;
      return adContentView.isAdPlaying();
    } else {
      return true;
    }
  }

}

/*
 * Checks that a banner ad matches the context, banner size and container view given to this
 * validator. The checks run in order and stop at the first mismatch, which is logged as a warning.
 * The ad is valid only when all three match.
 */
package com.privito.sdk.banner.validation;

import android.content.Context;
import android.view.ViewGroup;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.BannerSize;

public class BannerAdValidator implements AdValidator<BannerAd> {

  private final Context context;
  private final ViewGroup containerView;
  private final BannerSize bannerSize;

  public BannerAdValidator(Context context, ViewGroup containerView, BannerSize bannerSize) {
    this.context = context;
    this.containerView = containerView;
    this.bannerSize = bannerSize;
  }

  @Override
  public boolean isValid(BannerAd ad) {
    boolean valid = false;

    // Each comparison is by reference, so an equal but distinct object still counts as a mismatch.
    if (ad.getContext() != context) {
      Logger.warn("Ad is already initialized for different context. Possible memory leak may occur.");
    } else if (ad.getBannerSize() != bannerSize) {
      Logger.warn("Ad is already initialized with different BannerSize.");
    } else if (ad.getContainerView() != containerView) {
      Logger.warn("Ad is already initialized with different ViewGroup.");
    } else {
      valid = true;
    }

    return valid;
  }
}

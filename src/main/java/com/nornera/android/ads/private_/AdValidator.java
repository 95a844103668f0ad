/*
 * Rejects ads that lack what their kind needs by throwing AdvertisementException. Every public
 * validate overload first requires a non-empty id, then checks the fields of its own ad class. The
 * overload is chosen by the argument's static type, so callers must pass the concrete ad class.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.ads.exception.AdvertisementException;
import com.nornera.android.core.util.Validator;

/**
 * Checks that an ad holds what its type needs to be shown.
 */
public final class AdValidator {

  private AdValidator() {
  }

  private static void validateBase(Advertisement ad) throws AdvertisementException {
    if (Validator.isNullOrEmpty(ad.getId())) {
      throw new AdvertisementException("The ad has no id");
    }
  }

  public static void validate(DisplayAdvertisement ad) throws AdvertisementException {
    validateBase(ad);
    if (Validator.isNullOrEmpty(ad.getHtml())) {
      throw new AdvertisementException("The display ad " + ad.getId() + " has no html");
    }
  }

  public static void validate(NativeAdvertisement ad) throws AdvertisementException {
    validateBase(ad);
    if (Validator.isNullOrEmpty(ad.getTitle())) {
      throw new AdvertisementException("The native ad " + ad.getId() + " has no title");
    }
    // The click URL must pass Validator.isValidHttpUrl, since performClick opens it outside the
    // app.
    if (!Validator.isValidHttpUrl(ad.getClickUrl())) {
      throw new AdvertisementException("The native ad " + ad.getId() + " has no valid click url");
    }
  }

  public static void validate(NotificationAdvertisement ad) throws AdvertisementException {
    validateBase(ad);
    // Both title and message must be non-empty; either one missing fails.
    if (Validator.isNullOrEmpty(ad.getTitle()) || Validator.isNullOrEmpty(ad.getMessage())) {
      throw new AdvertisementException("The notification ad " + ad.getId() + " needs a title and a message");
    }
  }

  public static void validate(CustomAdvertisement ad) throws AdvertisementException {
    validateBase(ad);
    // Only null counts as missing here, so an empty image URL alone is enough content; the ad
    // fails only when all three are null.
    if (ad.getImageUrl() == null && ad.getIconUrl() == null && ad.getCustomFields() == null) {
      throw new AdvertisementException("The custom ad " + ad.getId() + " has no content");
    }
  }
}

/*
 * Builds advertisement objects from JSON by ad type, and handles the ad configuration carried in
 * exception extras. fromJson picks the Advertisement subclass from the type's flags, validates it,
 * and turns AdvertisementException into InvalidMappingException. restoreConfig first calls
 * saveConfig, which parses and stores any config found under the "config" key of the extras. Only
 * when that yields nothing does it read back a stored config, using the key that BaseConfig
 * derives from the context and the AdConfig.
 */
package com.nornera.android.ads.private_;

import android.content.Context;

import com.nornera.android.ads.AdType;
import com.nornera.android.ads.core.BaseConfig;
import com.nornera.android.ads.core.DisplayConfig;
import com.nornera.android.ads.exception.AdvertisementException;
import com.nornera.android.ads.nativeads.NativeConfig;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.exception.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for creating the right instance of an Ad by its given type.
 */
public final class AdFactory {

  /**
   * The type checks run in a fixed order: display, native, notification, then custom, and the
   * first match picks the subclass. The result is cast to T without a check, so a caller expecting
   * a subclass that does not match the type gets a ClassCastException at its own assignment.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Advertisement> T fromJson(JSONObject jsonData, AdType expectedType) throws
      InvalidMappingException {

    Advertisement ad = null;
    try {
      if (expectedType.isDisplay()) {
        ad = new DisplayAdvertisement(jsonData, expectedType);
        DisplayAdvertisement sa = (DisplayAdvertisement) ad;
        AdValidator.validate(sa);
      } else if (expectedType.isNative()) {
        ad = new NativeAdvertisement(jsonData, expectedType);
        NativeAdvertisement na = (NativeAdvertisement) ad;
        AdValidator.validate(na);
      } else if (expectedType.isNotification()) {
        ad = new NotificationAdvertisement(jsonData, expectedType);
        NotificationAdvertisement nota = (NotificationAdvertisement) ad;
        AdValidator.validate(nota);
      } else if (expectedType.isCustom()) {
        ad = new CustomAdvertisement(jsonData, expectedType);
        CustomAdvertisement ca = (CustomAdvertisement) ad;
        AdValidator.validate(ca);
      } else {
        // A type with none of the four flags is rejected here instead of producing a null ad.
        throw new InvalidMappingException("Unsupported AdType received: " + expectedType);
      }
    } catch (AdvertisementException e) {
      // Parsing and validation failures reach the caller as InvalidMappingException, with the
      // original exception kept as the cause.
      throw new InvalidMappingException(e.getMessage(), e);
    }
    return (T) ad;
  }

  @SuppressWarnings("unchecked")
  public static <T> T restoreConfig(Context context, NorneRaException exception, AdConfig config)
      throws JSONException, InvalidMappingException {
    JSONObject exceptionExtras = exception.getExtras();

    // A config present in the extras takes priority and is stored by saveConfig. The stored copy
    // is read only when this returns null.
    BaseConfig adConfig = saveConfig(context, exceptionExtras, config);

    if (adConfig == null) {
      String configKey = BaseConfig.getStorageKey(context, config);
      if (config.isNative()) {
        adConfig = new NativeConfig();
        boolean restored = adConfig.restore(context, configKey);
        // restore reports whether it succeeded. On failure the empty instance is dropped, so the
        // method returns null rather than an unfilled config.
        adConfig = restored ? adConfig : null;
      } else {
        adConfig = new DisplayConfig();
        boolean restored = ((DisplayConfig) adConfig).restore(context, configKey);
        adConfig = restored ? adConfig : null;
      }
    }

    return (T) adConfig;
  }

  @SuppressWarnings("unchecked")
  public static <T> T saveConfig(Context context, JSONObject exceptionExtras,
                          AdConfig config) throws JSONException, InvalidMappingException {
    BaseConfig adConfig = null;
    // Nothing is saved, and null is returned, when the config is to be ignored, for notification
    // and custom ad types, or when the extras are null or lack a "config" entry.
    if (!config.shouldIgnoreConfig() && !config.getAdType().isNotification() && !config.getAdType().isCustom() &&
        exceptionExtras != null &&
        exceptionExtras.has("config")) {

      JSONObject configJson = exceptionExtras.getJSONObject("config");
      if (config.isNative()) {
        adConfig = new NativeConfig(configJson);
      } else {
        adConfig = new DisplayConfig(configJson);
      }

      String configKey = BaseConfig.getStorageKey(context, config);
      // The parsed config is stored under the same key that restoreConfig reads from, so a later
      // restore finds it.
      adConfig.save(context, configKey);
    }

    return (T) adConfig;

  }

}

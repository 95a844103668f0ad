/*
 * Immutable description of a placement: its ad type, its ad unit id and a flag to ignore
 * configurations. BaseConfig.getStorageKey builds a stored configuration's key from the type and
 * unit id.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.ads.AdType;

/**
 * The placement an ad is requested for: its type, its ad unit and whether server configurations
 * are to be ignored for it.
 */
public class AdConfig {

  private final AdType adType;
  private final String adUnitId;
  private final boolean ignoreConfig;

  public AdConfig(AdType adType, String adUnitId, boolean ignoreConfig) {
    this.adType = adType;
    this.adUnitId = adUnitId;
    this.ignoreConfig = ignoreConfig;
  }

  public boolean shouldIgnoreConfig() {
    return ignoreConfig;
  }

  public AdType getAdType() {
    return adType;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public boolean isNative() {
    // False when no type was given, rather than failing.
    return adType != null && adType.isNative();
  }
}

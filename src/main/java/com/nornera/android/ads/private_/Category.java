/*
 * Persists the timing configuration as a JSON string in a private SharedPreferences file, writing
 * it with TimingConfig.parseToJSON and reading it back through parseFromJSON. A stored value that
 * no longer parses is treated as absent rather than as an error.
 */
package com.nornera.android.ads.private_;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornera.android.core.exception.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad settings kept for the app as a whole, such as the viewability timing sent with the ads
 * configuration.
 */
final class Category {

  private static final String PREFERENCES = "nornera_ads_category";
  private static final String TIMING_CONFIG = "timing_config";

  private Category() {
  }

  /**
   * Returns the stored timing configuration, or null when none was received.
   */
  static TimingConfig getTimingConfig(Context context) {
    String saved = preferences(context).getString(TIMING_CONFIG, null);
    if (saved == null) {
      return null;
    }
    try {
      TimingConfig config = new TimingConfig();
      config.parseFromJSON(new JSONObject(saved));
      return config;
    } catch (JSONException | InvalidMappingException e) {
      return null;
    }
  }

  static void saveTimingConfig(Context context, TimingConfig config) {
    // apply writes to disk in the background, but a following getTimingConfig already sees the new
    // value in memory.
    preferences(context).edit().putString(TIMING_CONFIG, config.parseToJSON().toString()).apply();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}

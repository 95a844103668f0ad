/*
 * Keeps one persisted switch, whether maps are enabled, in a private SharedPreferences file and
 * mirrors it in a static field so isMapsEnabled never touches storage. initialize loads the stored
 * value once an app context exists, and setMapsEnabled writes both copies. The remaining methods
 * only look things up: runtime permissions for reading Wi-Fi details, and whether SdkCredentials
 * holds a usable location id or a maps client id and secret.
 */
package com.nornera.android.location.private_;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nornera.android.core.AppContext;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.models.LocationModel;

/**
 * Settings of the location SDK kept between runs, and the checks of what it may use.
 */
public final class SdkSettings
{
  private static final String PREFERENCES = "nornera_location_settings";
  private static final String MAPS_ENABLED = "maps_enabled";

  /**
   * Stays false until initialize or setMapsEnabled runs; volatile, so a value written on one
   * thread is seen by readers on other threads.
   */
  private static volatile boolean mapsEnabled;

  private SdkSettings()
  {
  }

  /**
   * Reading the connected Wi-Fi's BSSID needs the Wi-Fi state permission and, from Android 8, a
   * location permission.
   */
  public static boolean canReadWifiInfo(Context context)
  {
    boolean wifi = granted(context, Manifest.permission.ACCESS_WIFI_STATE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // Either location permission is enough; without both, a granted Wi-Fi state permission still
      // gives false.
      wifi = wifi && (granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
          || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION));
    }
    return wifi;
  }

  static boolean granted(Context context, String permission)
  {
    // Also counts as granted when, during a binder call, the calling process holds the permission.
    return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static void setMapsEnabled(Context context, boolean enabled)
  {
    // apply() writes in the background, so the field is set right away for readers instead of
    // waiting on the disk write.
    preferences(context).edit().putBoolean(MAPS_ENABLED, enabled).apply();
    mapsEnabled = enabled;
  }

  /**
   * Loads the saved settings of the SDK's context.
   */
  public static void initialize()
  {
    Context context = AppContext.get();
    // With no app context the field keeps its current value, which is false on a first start.
    if (context != null)
    {
      mapsEnabled = preferences(context).getBoolean(MAPS_ENABLED, false);
    }
  }

  public static boolean isMapsEnabled()
  {
    return mapsEnabled;
  }

  public static boolean hasLocationCredentials(Context context)
  {
    return Validator.clientId(SdkCredentials.getAuthenticationId(context));
  }

  public static boolean hasMapsCredentials(Context context)
  {
    LocationModel model = SdkCredentials.getLocationModel(context);
    // Both the id and the secret must be non-empty; one alone does not count.
    return !Validator.isNullOrEmpty(model.getClientId()) && !Validator.isNullOrEmpty(model.getClientSecret());
  }

  private static SharedPreferences preferences(Context context)
  {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}

/*
 * Builds a fresh data group on every call from the build, device, app, session, locale and options
 * values; any value that is null is left out.
 */
package com.nornera.android.location.private_;

import android.content.Context;
import android.os.Build;

import com.nornera.android.location.InLocoOptions;

import java.util.Locale;

/**
 * Builds the data groups of the location SDK's requests.
 */
public final class RequestDataGroups
{
  static final String SDK_VERSION = "3.0.7";

  private RequestDataGroups()
  {
  }

  public static RequestDataGroup create(Context context)
  {
    // Locale.toString gives an underscore form such as en_US.
    return new RequestDataGroup()
        .put("sdk_version", SDK_VERSION)
        .put("os", "android")
        .put("os_version", Build.VERSION.SDK_INT)
        .put("device_model", Build.MODEL)
        .put("app_package", context.getPackageName())
        .put("session_id", SdkModules.sessionId)
        .put("locale", Locale.getDefault().toString())
        .put("dev", InLocoOptions.getInstance(context).isDevelopmentEnvironment());
  }
}

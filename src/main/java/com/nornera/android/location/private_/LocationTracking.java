/*
 * Keeps the newest device location seen so far in a static field. start reads the providers at
 * once and schedules the same read to repeat on the main thread. Before each repeat, the interval
 * is read again from the location configuration. stop cancels the repetition, so a later start can
 * schedule it again.
 */
package com.nornera.android.location.private_;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Background location tracking: reads the device's location from the providers the scan
 * configuration enables, now and then at the configured interval.
 */
public final class LocationTracking
{
  private static final Handler handler = new Handler(Looper.getMainLooper());
  private static Runnable scheduled;
  /**
   * Volatile because requestUpdates may run on the main looper or on a caller's thread.
   */
  private static volatile Location lastLocation;

  private LocationTracking()
  {
  }

  public static void start(Context context)
  {
    scheduleUpdates(context);
    requestUpdates(context);
  }

  /**
   * Repeats requestUpdates every coarse location interval of the configuration.
   */
  public static synchronized void scheduleUpdates(final Context context)
  {
    // Only one repeating task may exist; a second call while one is scheduled does nothing.
    if (scheduled != null)
    {
      return;
    }
    scheduled = new Runnable()
    {
      @Override
      public void run()
      {
        requestUpdates(context);
        // Reposting itself makes the task repeat; the interval is read again each time, so a
        // changed configuration applies from the next run.
        handler.postDelayed(this, LocationConfigHandler.getLocationConfig(context).getCoarseLocInter());
      }
    };
    handler.postDelayed(scheduled, LocationConfigHandler.getLocationConfig(context).getCoarseLocInter());
  }

  public static synchronized void stop()
  {
    if (scheduled != null)
    {
      handler.removeCallbacks(scheduled);
      scheduled = null;
    }
  }

  /**
   * Takes the newest location known to the enabled providers; nothing without a location
   * permission.
   */
  @SuppressLint("MissingPermission")
  public static void requestUpdates(Context context)
  {
    boolean fine = SdkSettings.granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    boolean coarse = fine || SdkSettings.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Without any location permission, or without a location service, nothing changes.
    if (manager == null || !coarse)
    {
      return;
    }
    ScanConfig scanConfig = LocationConfigHandler.getScanConfig(context);
    // Starting from the kept location means a provider can only replace it with a newer fix, never
    // with an older one.
    Location best = lastLocation;
    if (fine && scanConfig.isGpsProviderEnabled())
    {
      best = newer(best, manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
    if (scanConfig.isNetworkProviderEnabled())
    {
      best = newer(best, manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    }
    lastLocation = best;
  }

  private static Location newer(Location a, Location b)
  {
    if (a == null)
    {
      return b;
    }
    // Keeps a unless b is strictly newer by fix time, so equal times keep the current candidate.
    return b != null && b.getTime() > a.getTime() ? b : a;
  }

  public static Location getLastLocation()
  {
    return lastLocation;
  }
}

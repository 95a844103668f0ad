/*
 * Loads the app's geofences from the server and keeps the returned array in a static field that
 * any thread can read. Each start call only queues an asynchronous request, and getGeofences
 * returns null until a request succeeds; every later success replaces the array.
 */
package com.nornera.android.location.geofencing;

import android.content.Context;

import com.nornera.android.core.communication.Communication;
import com.nornera.android.core.communication.DataConverter;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.location.private_.ApiEndpoints;
import com.nornera.android.location.private_.SdkCredentials;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the geofences of the app ({"geofences": [...]}) and keeps them.
 */
public final class GeofenceMonitor
{
  /**
   * Volatile so that readers on other threads see a value written by the request callback.
   */
  private static volatile JSONArray geofences;

  private GeofenceMonitor()
  {
  }

  public static void start(Context context)
  {
    HttpRequestBuilder<JSONObject> builder = new HttpRequestBuilder<>(context, ApiEndpoints.getGeofences(), DataConverter.JSON);
    String appId = SdkCredentials.getClientId(context);
    if (appId != null)
    {
      builder.setHeader("X-App-Id", appId);
    }
    Communication.executeAsync(builder, new RequestListener<JSONObject>()
    {
      @Override
      public void onRequestFinished(JSONObject result)
      {
        // A result without a geofences array, or no result at all, clears the kept array to null.
        geofences = result != null ? result.optJSONArray("geofences") : null;
      }

      @Override
      public void onRequestFailed(NorneRaException exception)
      {
        // A failure keeps whatever array an earlier request stored.
        DevLogger.w("Geofences unavailable: " + exception.getFormattedMessage());
      }
    });
  }

  public static JSONArray getGeofences()
  {
    return geofences;
  }
}

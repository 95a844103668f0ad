/*
 * Builds small JSON events for an ad and posts each one at once, on its own asynchronous request,
 * to the analytics endpoint; nothing is queued, retried or batched. One shared instance serves the
 * whole process, created on the first getInstance call.
 */
package com.nornera.android.ads.private_;

import android.content.Context;

import com.nornera.android.core.communication.Communication;
import com.nornera.android.core.communication.DataConverter;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.DevLogger;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the ads' events (impressions and viewed time) to the ads analytics server.
 */
public class EventLogger {

  /**
   * Set once; later getInstance calls ignore the context they pass.
   */
  private static EventLogger instance;

  private final Context context;

  private EventLogger(Context context) {
    // The application context is kept when there is one, so the long-lived singleton holds no
    // activity.
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  /**
   * synchronized so that two threads asking first cannot build two instances.
   */
  public static synchronized EventLogger getInstance(Context context) {
    if (instance == null) {
      instance = new EventLogger(context);
    }
    return instance;
  }

  /**
   * The type string goes into ad_type as given and is not read from the ad, which is why ViewTimer
   * passes ad.getType().getValue().
   */
  public void logImpression(Advertisement ad, String type, long timestamp) {
    send(event("impression", ad, type, timestamp));
  }

  /**
   * Logs how long the ad was viewable.
   */
  public void logView(Advertisement ad, long elapsedMilliseconds, String type, long timestamp) {
    JSONObject event = event("view", ad, type, timestamp);
    try {
      // Added after the shared fields, so a view event carries event, ad_id, ad_type, ts and
      // elapsed.
      event.put("elapsed", elapsedMilliseconds);
    } catch (JSONException e) {
      // Ignore
    }
    send(event);
  }

  private static JSONObject event(String name, Advertisement ad, String type, long timestamp) {
    JSONObject event = new JSONObject();
    try {
      event.put("event", name);
      // A null ad id leaves ad_id out of the event.
      event.put("ad_id", ad.getId());
      event.put("ad_type", type);
      event.put("ts", timestamp);
    } catch (JSONException e) {
      // Ignore
    }
    return event;
  }

  private void send(final JSONObject event) {
    HttpRequestBuilder<JSONObject> builder =
        new HttpRequestBuilder<>(context, AdsEndpoints.getAnalyticsMethod(), DataConverter.JSON);
    builder.setBody(event.toString().getBytes(Charset.forName("UTF-8")), "application/json");
    // The response is not used; a failure is only logged for developers and the event is dropped.
    Communication.executeAsync(builder, new RequestListener<JSONObject>() {
      @Override
      public void onRequestFinished(JSONObject result) {
      }

      @Override
      public void onRequestFailed(NorneRaException exception) {
        DevLogger.w("Ad event " + event.optString("event") + " was not sent: " + exception.getFormattedMessage());
      }
    });
  }
}

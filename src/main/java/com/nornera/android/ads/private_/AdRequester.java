/*
 * Runs every ad load of the SDK. request checks the setup and the AdRequest, builds a JSON body
 * from the options and the request, and sends it asynchronously to the ad_for endpoint through
 * Communication. AdFactory maps a reply into an ad of the asked type, and a failure becomes an
 * AdError. deliver posts either one to the listener through a main-looper handler. A request
 * rejected before sending is answered the same way, so the listener is never called inside request
 * itself.
 */
package com.nornera.android.ads.private_;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.NorneRa;
import com.nornera.android.ads.NorneRaOptions;
import com.nornera.android.ads.profile.UserProfile;
import com.nornera.android.core.communication.Communication;
import com.nornera.android.core.communication.DataConverter;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.exception.NetworkException;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.exception.NorneRaException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Asks the ad server for one ad of a type (POST ad_for) and hands the parsed ad, or the reason
 * there is none, to the listener on the main thread.
 */
public final class AdRequester {

  /** The error type the ad server answers when it has no ad for the request. */
  static final String NO_FILL_TYPE = "no_fill";

  /**
   * Bound to the main looper, so callbacks arrive on the main thread whatever thread Communication
   * finishes on.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  public interface Listener<T extends Advertisement> {
    void onAdLoaded(T ad);

    void onAdFailed(AdError error);
  }

  private AdRequester() {
  }

  public static <T extends Advertisement> void request(Context context, AdRequest request, final AdType type,
                                                     final Listener<T> listener) {
    final NorneRaOptions options = NorneRaOptions.getInstance(context);
    // Fails with INVALID_REQUEST, without a network call, when init had no ads key or the request
    // is null or has a null or empty ad unit id.
    if (!NorneRa.isInitialized() || request == null || TextUtils.isEmpty(request.getAdUnitId())) {
      deliver(listener, null, AdError.INVALID_REQUEST);
      return;
    }
    HttpRequestBuilder<JSONObject> builder =
        new HttpRequestBuilder<>(context.getApplicationContext(), AdsEndpoints.getAdForMethod(), DataConverter.JSON);
    // UTF-8 bytes of the JSON text, sent as application/json.
    builder.setBody(body(options, request, type).toString().getBytes(Charset.forName("UTF-8")), "application/json");
    Communication.executeAsync(builder, new RequestListener<JSONObject>() {
      @Override
      public void onRequestFinished(JSONObject result) {
        T ad = null;
        AdError error = null;
        try {
          // A reply that does not map to an ad of this type counts as INVALID_AD, not as a server
          // error.
          ad = AdFactory.fromJson(result, type);
        } catch (InvalidMappingException e) {
          error = AdError.INVALID_AD;
        }
        deliver(listener, ad, error);
      }

      @Override
      public void onRequestFailed(NorneRaException exception) {
        deliver(listener, null, toAdError(exception));
      }
    });
  }

  static AdError toAdError(NorneRaException exception) {
    JSONObject extras = exception.getExtras();
    // The no-fill check comes first, so a failure whose extras carry type no_fill is NO_FILL even
    // when it is a NetworkException. optString gives an empty string when the key is missing.
    if (extras != null && NO_FILL_TYPE.equals(extras.optString("type"))) {
      return AdError.NO_FILL;
    }
    if (exception instanceof NetworkException) {
      return AdError.NETWORK_ERROR;
    }
    // Any other failure, such as an error answer without the no-fill type.
    return AdError.SERVER_ERROR;
  }

  private static JSONObject body(NorneRaOptions options, AdRequest request, AdType type) {
    JSONObject body = new JSONObject();
    try {
      // Key from the shared options instance, which request already checked through
      // NorneRa.isInitialized.
      body.put("ads_key", options.getAdsKey());
      body.put("ad_unit_id", request.getAdUnitId());
      body.put("type", type.getValue());
      // Keywords go as a JSON array, empty when none were set.
      body.put("keywords", new JSONArray(request.getKeywords()));
      UserProfile profile = request.getUserProfile();
      if (profile != null) {
        if (profile.getBirthdate() != null) {
          // Year-month-day, with Locale.US so the digits stay ASCII whatever the device locale.
          body.put("birthdate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(profile.getBirthdate()));
        }
        // UNDEFINED sends no gender field. Any other constant is sent as its lower-cased name, so
        // a constant FOO goes as foo; Locale.US keeps the case mapping independent of the device
        // language.
        if (profile.getGender() != UserProfile.Gender.UNDEFINED) {
          body.put("gender", profile.getGender().name().toLowerCase(Locale.US));
        }
      }
    } catch (JSONException e) {
      // Only strings and arrays are put: does not happen.
    }
    return body;
  }

  private static <T extends Advertisement> void deliver(final Listener<T> listener, final T ad, final AdError error) {
    MAIN.post(new Runnable() {
      @Override
      public void run() {
        // A null error means success, so the ad goes to onAdLoaded.
        if (error == null) {
          listener.onAdLoaded(ad);
        } else {
          listener.onAdFailed(error);
        }
      }
    });
  }
}

/*
 * Assembles the JSON sent to the ad API: the request body with user, device, location, SDK and app
 * sections, plus small helpers for ad unit, size and key objects. Each section reads device, user
 * or package state at call time, so two calls can produce different bodies. Optional sections are
 * either skipped by an explicit check or built as null; putting null into an Android JSONObject
 * removes the key, so carrier, client adapters and app simply disappear from the output when
 * unavailable.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.Privito;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.AdvertisingIdInfoRetriever;
import com.privito.sdk.device.DeviceId;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.device.DeviceProfile;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.user.UserData;
import com.privito.sdk.user.UserDataStorage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body of API requests.
 */
final class RequestBodyBuilder {

    /**
     * Starts from the enum's fixed width and height. For the interstitial size it replaces them
     * with the screen size in pixels divided by display density, giving dp with the fraction
     * truncated; for example, 1080 by 1920 pixels at density 3.0 gives 360 by 640. For VIDEO the
     * pair is then put in landscape order with the larger value as w, so 360 by 640 becomes w 640,
     * h 360. Other ad types keep the computed order.
     */
    @NonNull
    @SuppressWarnings("SameParameterValue")
    static JSONObject buildSizeJson(@NonNull final Context context, @NonNull final BannerSize bannerSize, final AdType adType) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        int width = bannerSize.width;
        int height = bannerSize.height;
        switch (bannerSize) {
            case BANNER_SIZE_INTERSTITIAL:
                final Point screenSize = DeviceInfo.getScreenSize(context);
                width = (int) (screenSize.x / context.getResources().getDisplayMetrics().density);
                height = (int) (screenSize.y / context.getResources().getDisplayMetrics().density);
                break;

        }
        if (adType == AdType.VIDEO) {
            final int w = width;
            final int h = height;
            jsonObject.put("w", w < h ? h : w);
            jsonObject.put("h", w < h ? w : h);
        } else {
            jsonObject.put("w", width);
            jsonObject.put("h", height);
        }
        return jsonObject;
    }

    @NonNull
    static JSONObject buildAdUnitJson(@NonNull final String adUnitId, @NonNull final AdType adType) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", adUnitId);
        jsonObject.put("type", adType);
        return jsonObject;
    }

    /**
     * Unlike buildAdUnitJson, this carries a nested size object and no type field; adType here
     * only affects the size ordering.
     */
    @NonNull
    static JSONObject buildAdUnitWithSizeJson(@NonNull final Context context, @NonNull final String adUnitId, @NonNull final BannerSize bannerSize, final AdType adType) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", adUnitId);
        jsonObject.put("size", buildSizeJson(context, bannerSize, adType));
        return jsonObject;
    }

    @NonNull
    static JSONObject buildKeyJson(@NonNull final String adKey) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", adKey);
        return jsonObject;
    }

    /**
     * Return the body of a request to send to the server.
     *
     * @param context a {@link Context} object.
     * @param disableClientAdapters true to exclude client side adapters from request
     * @return the JSON object to send to the server
     * @throws JSONException if you cannot build the query
     */
    @NonNull
    static JSONObject buildRequestJson(@NonNull final Context context, final boolean disableClientAdapters) throws JSONException {
        // The device, sdk and app keys are always put, although app is dropped when buildAppJson
        // returns null.
        final JSONObject jsonObject = new JSONObject();

        // The user section is added only when the stored user data reports that it is not empty.
        if (!UserDataStorage.getInstance().getUserData().isEmpty()) {
            jsonObject.put("user", buildUserJson());
        }
        jsonObject.put("device", buildDeviceJson(context));
        final VisitorLocation location = DeviceInfo.getVisitorLocation(context);
        // Location is sent only when both coordinates are present; a single known coordinate is
        // not sent.
        if (location.latitude != null && location.longitude != null) {
            jsonObject.put("location", buildLocationJson(location));
        }
        jsonObject.put("sdk", buildSdkJson(context, disableClientAdapters));
        jsonObject.put("app", buildAppJson(context));

        return jsonObject;
    }

    @NonNull
    private static JSONObject buildUserJson() throws JSONException {
        // Each user attribute is added only when its has-check passes, so the object holds just
        // the known fields.
        final UserData userData = UserDataStorage.getInstance().getUserData();
        final JSONObject jsonObject = new JSONObject();

        if (userData.hasBirthday()) {
            final Date birthday = userData.getBirthday();
            // Formats in the device's default locale as year, month and day separated by hyphens.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            jsonObject.put("birthday", formatter.format(birthday));
        }
        if (userData.hasGender()) {
            jsonObject.put("gender", userData.getGender());
        }
        if (userData.hasInterests()) {
            final JSONArray interestsJsonArray = new JSONArray();
            for (final String interest : userData.getInterests()) {
                interestsJsonArray.put(interest);
            }
            jsonObject.put("interests", interestsJsonArray);
        }

        return jsonObject;
    }

    @NonNull
    private static JSONObject buildDeviceJson(@NonNull final Context context) throws JSONException {
        final DeviceProfile deviceData = DeviceProfile.getInstance(context);
        // A new retriever is created per body build, and its limit-tracking flag is read once
        // below.
        final AdvertisingIdInfoRetriever advertisingIdInfo = new AdvertisingIdInfoRetriever(context);
        final JSONObject jsonObject = new JSONObject();

        final DeviceId deviceId = deviceData.getDeviceId();
        jsonObject.put("id", deviceId.id);
        jsonObject.put("idType", deviceId.idType);
        jsonObject.put("platform", "ANDROID");
        jsonObject.put("vendor", DeviceProfile.manufacturer);
        jsonObject.put("model", DeviceProfile.model);
        jsonObject.put("osVersion", DeviceProfile.osVersion);
        jsonObject.put("userAgent", deviceData.getUserAgent());
        jsonObject.put("screenSize", buildScreenSizeJson(deviceData));
        jsonObject.put("locale", buildLocaleJson(deviceData));
        jsonObject.put("carrier", buildCarrierJson(DeviceInfo.getCarrier(context)));
        jsonObject.put("limitTracking", advertisingIdInfo.isLimitAdTrackingEnabled());
        jsonObject.put("screenOrientation", DeviceInfo.getOrientation(context));
        jsonObject.put("connectionType", DeviceInfo.getConnectionType(context));
        return jsonObject;
    }

    @NonNull
    private static JSONObject buildScreenSizeJson(@NonNull final DeviceProfile deviceData) throws JSONException {
        // Normalised to portrait, with the smaller side always as w: 1920 by 1080 is sent as w
        // 1080, h 1920 whatever the current orientation. The orientation itself goes separately
        // under screenOrientation.
        final int width = deviceData.getDisplaySize().x;
        final int height = deviceData.getDisplaySize().y;
        final JSONObject screenSizeJsonObject = new JSONObject();
        if (width < height) {
            screenSizeJsonObject.put("w", width);
            screenSizeJsonObject.put("h", height);
        } else {
            screenSizeJsonObject.put("w", height);
            screenSizeJsonObject.put("h", width);
        }
        return screenSizeJsonObject;
    }

    @NonNull
    private static JSONObject buildLocaleJson(@NonNull final DeviceProfile deviceData) throws JSONException {
        final JSONObject localeJsonObject = new JSONObject();
        localeJsonObject.put("country", deviceData.getLocale().country);
        localeJsonObject.put("language", deviceData.getLocale().language);
        return localeJsonObject;
    }

    /**
     * Returns null for an unknown carrier, which removes the carrier key from the device object;
     * mcc and mnc are sent as strings through String.valueOf.
     */
    @Nullable
    private static JSONObject buildCarrierJson(@Nullable final MccMnc carrier) throws JSONException {
        JSONObject jsonObject = null;
        if (carrier != null) {
            jsonObject = new JSONObject();
            jsonObject.put("mcc", String.valueOf(carrier.mcc));
            jsonObject.put("mnc", String.valueOf(carrier.mnc));
        }
        return jsonObject;
    }

    @NonNull
    private static JSONObject buildLocationJson(@NonNull final VisitorLocation location) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("lat", location.latitude);
        jsonObject.put("lon", location.longitude);
        return jsonObject;
    }

    @NonNull
    private static JSONObject buildSdkJson(@NonNull final Context context, final boolean disableClientAdapters) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // Even when client adapters are allowed, the key can be missing, because
        // buildClientAdaptersJson returns null for an empty adapter set.
        if (!disableClientAdapters) {
            jsonObject.put("clientAdapters", buildClientAdaptersJson(context));
        }
        jsonObject.put("version", Privito.sdkVersion());
        jsonObject.put("features", buildFeaturesJson());
        return jsonObject;
    }

    @NonNull
    private static JSONArray buildFeaturesJson() {
        // Always a one-element array.
        return new JSONArray(Collections.singletonList("CALLBACKS_TRACKING"));
    }

    @Nullable
    private static JSONArray buildClientAdaptersJson(@NonNull final Context context) {
        // Returning null for an empty set, rather than an empty array, drops the key instead of
        // sending an empty list.
        final Set<String> availableAdapters = MediationAdapterRegistry.getAvailableAdapters(context);
        JSONArray jsonArray = null;
        if (!availableAdapters.isEmpty()) {
            jsonArray = new JSONArray();
            for (final String adapterName : availableAdapters) {
                jsonArray.put(adapterName);
            }
        }
        return jsonArray;
    }

    /**
     * Returns null when the app's own package cannot be found, which removes the app key from the
     * request body.
     */
    @Nullable
    private static JSONObject buildAppJson(@NonNull final Context context) throws JSONException {
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("bundle", packageInfo.packageName);
        // versionName may be null, and in that case this put removes the version key instead of
        // writing a null.
        jsonObject.put("version", packageInfo.versionName);
        return jsonObject;
    }
}

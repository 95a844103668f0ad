/*
 * Produces a device identifier tagged with its source, trying the advertising ID first, then the
 * Android ID, then an app-generated UUID kept in default shared preferences.
 */
package com.privito.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceId {
    public final String id;
    /**
     * Source label set by create: "GAID", "ANDROID_ID" or "INTERNAL_ID".
     */
    public final String idType;

    DeviceId(String id, String idType) {
        this.id = id;
        this.idType = idType;
    }

    /**
     * Attempts to obtain advertising ID, if not, android ID or fallback to internal ID
     *
     * @return - device unique identifier
     */
    @SuppressLint("HardwareIds")
    public static DeviceId create(Context context) {
        // Without a context nothing can be read or stored, so a fresh random UUID is returned; it
        // is not persisted, so each such call yields a different id.
        if (context == null) {
            return new DeviceId(UUID.randomUUID().toString(), "INTERNAL_ID");
        }
        String advertisingId = DeviceId.getAdvertisingId(context);
        // Null and empty both count as absent, so an empty advertising ID falls through to the
        // Android ID.
        if (!TextUtils.isEmpty(advertisingId)) {
            return new DeviceId(advertisingId, "GAID");
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return new DeviceId(androidId, "ANDROID_ID");
        }
        String internalId = DeviceId.getInternalId(context);
        return new DeviceId(internalId, "INTERNAL_ID");
    }

    static String getAdvertisingId(Context context) {
        return new AdvertisingIdInfoRetriever(context).getAdvertisingId();
    }

    /**
     * @param context - context whose default preferences hold the id
     * @return stored internal id, generated and saved on first use
     */
    static String getInternalId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String internalId = sharedPreferences.getString("com.privito.sdk.android", null);
        // The first call generates and stores a UUID; later calls return the stored value. apply()
        // writes asynchronously, so the value is in memory at once but may not yet be on disk.
        if (internalId == null) {
            internalId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("com.privito.sdk.android", internalId).apply();
        }
        return internalId;
    }
}

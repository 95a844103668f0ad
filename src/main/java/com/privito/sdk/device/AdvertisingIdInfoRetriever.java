/*
 * Loads the Play services client class by name and calls its static getAdvertisingIdInfo by
 * reflection, so the SDK builds and runs without that library. The lookup runs once, on the first
 * getter call, and its result is cached, a failure included. Both getters then read their value
 * from the cached object by reflection, and a missing object or a failed call gives null or false.
 */
package com.privito.sdk.device;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads the Google advertising id through Play services when the app carries them; without them the
 * id is null and limit-tracking is off, so callers fall back to other ids. Blocks: call it off the
 * main thread.
 */
public class AdvertisingIdInfoRetriever {

    private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private final Context context;
    private Object info;
    /**
     * Set before the lookup, so a lookup that fails is not tried again.
     */
    private boolean retrieved;

    public AdvertisingIdInfoRetriever(Context context) {
        this.context = context;
    }

    public String getAdvertisingId() {
        final Object value = call(getInfo(), "getId");
        return value instanceof String ? (String) value : null;
    }

    public boolean isLimitAdTrackingEnabled() {
        final Object value = call(getInfo(), "isLimitAdTrackingEnabled");
        return value instanceof Boolean && (Boolean) value;
    }

    private Object getInfo() {
        if (!retrieved) {
            retrieved = true;
            try {
                final Method method = Class.forName(CLIENT_CLASS).getMethod("getAdvertisingIdInfo", Context.class);
                info = method.invoke(null, context);
            } catch (Exception | LinkageError e) {
                info = null;
            }
        }
        return info;
    }

    private static Object call(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Exception e) {
            return null;
        }
    }
}

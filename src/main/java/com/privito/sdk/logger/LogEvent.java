/*
 * Represents one log record: a level name, a message and a metadata map. The map starts with a
 * millisecond timestamp and collects device data, extras and stack traces before toJson turns it
 * into the object that EventSender posts.
 */
package com.privito.sdk.logger;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LogEvent {

    final String level;
    final Map<String, Object> meta;
    final String message;

    LogEvent(String level, String message) {
        this.level = level;
        this.message = message;
        this.meta = new HashMap<>();
        // The timestamp is stored as a number, so it serializes as a JSON number rather than a
        // string.
        putNumber("timestamp", System.currentTimeMillis());
    }

    void putValue(String key, Object value) {
        if (value != null) {
            // Values are stored as strings, and null values are skipped rather than stored.
            meta.put(key, value.toString());
        }
    }

    void putAll(Map<String, Object> values) {
        // Entries with an existing key replace the earlier value.
        meta.putAll(values);
    }

    void putNumber(String key, Number value) {
        meta.put(key, value);
    }

    void putStackTrace(Throwable throwable) {
        if (throwable != null) {
            putValue("stacktrace", Log.getStackTraceString(throwable));
        }
    }

    // Extras are key/value pairs; a trailing unpaired value is stored under "extra"
    void putExtras(String... extra) {
        if (extra != null) {
            final int length = extra.length;
            // For ("a", "1", "b") this stores a=1 and extra=b.
            for (int i = 0; i < length; i += 2) {
                if (i + 1 < length) {
                    putValue(extra[i], extra[i + 1]);
                } else {
                    putValue("extra",  extra[i]);
                }
            }
        }
    }

    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("level", level);
            result.put("message", message);
            result.put("service", "ANDROID");
            JSONObject metaData = new JSONObject(meta);
            result.put("meta", metaData);
        } catch (JSONException e) {
            // A null result tells EventSender to drop this event.
            result = null;
        }
        return result;
    }
}

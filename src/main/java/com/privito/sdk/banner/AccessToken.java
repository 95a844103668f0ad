/*
 * Holds an access key parsed from a JSON response together with an absolute expiry time computed
 * once at construction. The Builder reads the "key" and "ttl" fields, and build() turns the ttl in
 * minutes into a deadline counted from the moment of building. Validity is then judged by
 * comparing that deadline with the current clock and by whether the key is still non-empty.
 */
package com.privito.sdk.banner;

import android.text.TextUtils;

import com.privito.sdk.network.response.ResponseParseException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
    private String key;
    private final int ttlMinutes;
    private final long expiresAtMillis;

    private AccessToken(String key, int ttlMinutes) {
        this.key = key;
        this.ttlMinutes = ttlMinutes;
        // The 60L literal makes the product long, so a large ttl cannot overflow int; for example
        // ttl 15 gives now + 900000 ms.
        this.expiresAtMillis = System.currentTimeMillis() + ttlMinutes * 60L * 1000L;
    }

    final boolean isExpired() {
        // A key cleared by clearKey counts as expired even when the deadline is still in the
        // future.
        return TextUtils.isEmpty(key) || expiresAtMillis < System.currentTimeMillis();
    }

    public final boolean isValid() {
        return !TextUtils.isEmpty(key) && expiresAtMillis > System.currentTimeMillis();
    }

    public final String getKey() {
        return key;
    }

    final void clearKey() {
        // After this call isValid returns false and isExpired returns true, whatever time remains.
        this.key = null;
    }

    public static class Builder {
        private final String key;
        private Integer ttlMinutes;

        /**
         * Both "key" and "ttl" are required; if either is missing or has the wrong type, the
         * JSONException is wrapped with the raw JSON text in the message.
         */
        public Builder(JSONObject json) throws ResponseParseException {
            try {
                this.key = json.getString("key");
                this.ttlMinutes = json.getInt("ttl");
            } catch (JSONException e) {
                String message = "Couldn't parse response: [" + json + "]";
                throw new ResponseParseException(message, e);
            }
        }

        public AccessToken build() {
            if (ttlMinutes == null) {
                ttlMinutes = 0;
            }
            return new AccessToken(key, ttlMinutes);
        }
    }
}

/*
 * Base for all parsed server replies: a status, an optional message and an optional handshake
 * token. The ResponseParser constructor parses the JSON text and reads these common fields. It
 * rejects a reply with an unrecognised status, or with an OK or EMPTY status but no handshake.
 * Subclass parsers run after it and read their own keys from the shared json field. build()
 * applies the status rules again and passes the result to the subclass's createResponse.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AccessToken;
import com.privito.sdk.mediation.ResponseStatus;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Response {

    private final ResponseStatus status;
    private final String message;
    private final AccessToken handshake;

    Response(@NonNull ResponseStatus status, @Nullable String message, @Nullable AccessToken handshake) {
        this.status = status;
        this.message = message;
        this.handshake = handshake;
    }

    @NonNull
    public ResponseStatus getStatus() {
        return status;
    }

    @Nullable
    public AccessToken getHandshake() {
        return handshake;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    static abstract class ResponseParser<T> {

        @NonNull
        final JSONObject json;
        @Nullable
        ResponseStatus status;
        @Nullable
        String message;
        @Nullable
        AccessToken.Builder handshake;

        /**
         * Any JSONException, including malformed text, is rethrown as a ResponseParseException
         * that quotes the raw data.
         */
        ResponseParser(@NonNull String data) throws ResponseParseException {
            try {
                json = new JSONObject(data);
                status = ResponseStatus.parse(json.optString("status", null));
                if (json.optJSONObject("handshake") != null) {
                    handshake = new AccessToken.Builder(json.optJSONObject("handshake"));
                }
                message = json.optString("message", null);
            } catch (JSONException ex) {
                throw new ResponseParseException("Couldn't parse response: [" + data + "]", ex);
            }
            // Checked after the try block, so it is reported as an unknown status rather than as a
            // JSON parse failure.
            if (status == null) {
                throw new ResponseParseException("Received response with [unknown] status");
            }
            // OK and EMPTY replies must carry a "handshake" object; other statuses may omit it.
            if ((status == ResponseStatus.OK || status == ResponseStatus.EMPTY) && handshake == null) {
                throw new ResponseParseException("Response haven't: [handshake]");
            }
        }

        @NonNull
        public T build() {
            // The constructor already throws on a null status, so this guards only against the
            // field being cleared after construction.
            if (status == null) {
                throw new IllegalStateException();
            }
            // ERROR responses never expose a handshake, even when the reply sent one.
            if (status == ResponseStatus.ERROR) {
                handshake = null;
            }
            if ((status == ResponseStatus.OK || status == ResponseStatus.EMPTY) && handshake == null) {
                throw new IllegalStateException();
            }
            return createResponse(status, message, handshake != null ? handshake.build() : null);
        }

        @NonNull
        protected abstract T createResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken accessToken
        );
    }
}

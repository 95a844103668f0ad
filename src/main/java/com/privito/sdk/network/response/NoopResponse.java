/*
 * Response type with only the shared status, message and optional handshake; its parser relies
 * entirely on ResponseParser for parsing and checks.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AccessToken;
import com.privito.sdk.mediation.ResponseStatus;

public class NoopResponse extends Response {

    private NoopResponse(@NonNull ResponseStatus status, @Nullable String message, @Nullable AccessToken handshake) {
        super(status, message, handshake);
    }

    public static class NoopResponseParser extends ResponseParser {

        /**
         * Called from ResponseParser.build(), after the base status and handshake rules have
         * already been applied.
         */
        @Override
        @NonNull
        protected NoopResponse createResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken accessToken
        ) {
            return newResponse(status, message, accessToken);
        }

        public NoopResponseParser(@NonNull String data) throws ResponseParseException {
            super(data);
        }

        @NonNull
        protected NoopResponse newResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken handshake
        ) {
            return new NoopResponse(status, message, handshake);
        }
    }
}

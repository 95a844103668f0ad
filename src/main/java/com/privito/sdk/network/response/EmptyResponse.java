/*
 * Response type that carries only the common status, message and handshake; its parser adds
 * nothing to the base parsing and validation done by ResponseParser.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AccessToken;
import com.privito.sdk.mediation.ResponseStatus;

public class EmptyResponse extends Response {

    private EmptyResponse(@NonNull ResponseStatus status, @Nullable String message, @Nullable AccessToken handshake) {
        super(status, message, handshake);
    }

    public static class EmptyResponseParser extends ResponseParser {

        /**
         * Reached through ResponseParser.build(), which has already rejected an unknown status and
         * an OK or EMPTY reply without a handshake.
         */
        @Override
        @NonNull
        protected EmptyResponse createResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken accessToken
        ) {
            return newResponse(status, message, accessToken);
        }

        public EmptyResponseParser(@NonNull String data) throws ResponseParseException {
            super(data);
        }

        @NonNull
        protected EmptyResponse newResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken handshake
        ) {
            return new EmptyResponse(status, message, handshake);
        }
    }

}

/*
 * Parses a reply whose "ad" object describes a single show-ad command, and exposes that command.
 * CommandResponseParser hands the "ad" object to the mediation command parser in its constructor.
 * The caller must then call setMediationToken before build(), because newResponse passes that
 * token into the command it creates.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AccessToken;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.ResponseStatus;

public class CommandResponse extends Response {

    @NonNull
    private final ShowAdCommand command;

    private CommandResponse(
            @NonNull ResponseStatus status,
            @Nullable String message,
            @Nullable AccessToken handshake,
            @NonNull ShowAdCommand command
    ) {
        super(status, message, handshake);
        this.command = command;
    }

    @NonNull
    public ShowAdCommand getCommand() {
        return command;
    }

    public static class CommandResponseParser extends ResponseParser {

        private String mediationToken;
        @Nullable
        private MediationResponse.MediationCommandSource.MediationCommandParser adBuilder;

        @Override
        @NonNull
        protected CommandResponse createResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken accessToken
        ) {
            return newResponse(status, message, accessToken);
        }

        public CommandResponseParser(@NonNull String data) throws ResponseParseException {
            super(data);
            // A missing or non-object "ad" leaves adBuilder null, and newResponse then falls back
            // to an empty parser.
            if (json.optJSONObject("ad") != null) {
                adBuilder = new MediationResponse.MediationCommandSource.MediationCommandParser(
                        json.optJSONObject("ad")
                );
            }
        }

        public CommandResponseParser setMediationToken(@NonNull String mediationToken) {
            this.mediationToken = mediationToken;
            return this;
        }

        @NonNull
        protected CommandResponse newResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken handshake
        ) {
            if (adBuilder == null) {
                // An empty parser builds a source with no params, whose createCommand returns
                // null, so the command stored is null in that case.
                adBuilder = new MediationResponse.MediationCommandSource.MediationCommandParser();
            }
            // The cast expects the command built from SHOW_AD params, which
            // AdNetworkParams.newCommand creates as a ShowAdCommand; the token is whatever
            // setMediationToken stored, or null if it was never called.
            ShowAdCommand command = (ShowAdCommand) adBuilder.build().createCommand(mediationToken);
            return new CommandResponse(status, message, handshake, command);
        }
    }
}

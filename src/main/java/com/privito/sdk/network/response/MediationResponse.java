/*
 * Parses a mediation reply into an ordered list of commands that all share one mediation token,
 * plus ad-unit settings. MediationResponseParser keeps one MediationCommandParser per entry of the
 * "mediation" array. Each parser reads its entry's "command" name and creates one params builder
 * for GET_CLIENT_AD, GET_SERVER_AD or SHOW_AD. At build time each parser yields a
 * MediationCommandSource, whose CommandParams binds the token into a ClientAdCommand,
 * ServerAdCommand or ShowAdCommand; entries that cannot produce one are dropped. ParamMap turns a
 * JSON settings object into a read-only string map, and missing pieces fall back to empty maps or
 * default settings.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.banner.AccessToken;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.CommandType;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.ResponseStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediationResponse extends Response {

    @NonNull
    private final List<MediationCommand> mediationCommands;
    @NonNull
    private final AdUnitSettings adUnitSettings;

    private MediationResponse(@NonNull ResponseStatus status,
                              @Nullable String message,
                              @Nullable AccessToken handshake,
                              @NonNull List<MediationCommand> mediationCommands,
                              @NonNull AdUnitSettings adUnitSettings) {
        super(status, message, handshake);
        // Wrapped read-only, so callers of getMediationCommands cannot add or remove commands
        // through it.
        this.mediationCommands = Collections.unmodifiableList(mediationCommands);
        this.adUnitSettings = adUnitSettings;
    }

    @NonNull
    public List<MediationCommand> getMediationCommands() {
        return mediationCommands;
    }

    /**
     * -1 when the reply gave no usable refreshInterval, taken from AdUnitSettingsBuilder's
     * default.
     */
    public int getRefreshInterval() {
        return adUnitSettings.refreshInterval;
    }

    /**
     * 0 when the reply gave no usable delayInterval.
     */
    public int getDelayInterval() {
        return adUnitSettings.delayInterval;
    }

    public boolean isNativeVideoAllowed() {
        return adUnitSettings.nativeVideoAllowed;
    }

    /**
     * Wraps the params built for one mediation entry; they are null when the entry was invalid or
     * lacked its required field, and createCommand then returns null so the caller can skip it.
     */
    static class MediationCommandSource {
        @Nullable
        private final CommandParams adParams;

        private MediationCommandSource(@Nullable CommandParams adParams) {
            this.adParams = adParams;
        }

        @Nullable
        MediationCommand createCommand(@NonNull String mediationToken) {
            return adParams == null ? null : adParams.createCommand(mediationToken);
        }

        static class ParamMap {
            @NonNull
            private final Map<String, String> params;

            private ParamMap(@NonNull Map<String, String> params) {
                this.params = Collections.unmodifiableMap(params);
            }

            static class ParamMapBuilder {
                @Nullable
                private Map<String, String> params;

                /**
                 * Used when an entry has no "adNetworkSettings" object, so the command gets an
                 * empty settings map.
                 */
                private ParamMapBuilder() {
                    this.params = Collections.emptyMap();
                }

                private ParamMapBuilder(@NonNull JSONObject json) {
                    params = new HashMap<>();
                    // Every value is flattened to a string by optString; for example {"timeout":
                    // 5, "test": true} becomes {timeout="5", test="true"}.
                    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        params.put(key, json.optString(key));
                    }
                }

                @NonNull
                private ParamMap build() {
                    // Both constructors assign params, so this fallback only matters if one of
                    // them stops doing so.
                    if (params == null) {
                        params = Collections.emptyMap();
                    }
                    return new ParamMap(params);
                }
            }
        }

        /**
         * One implementation per command type; createCommand binds the shared mediation token to
         * the stored params.
         */
        interface CommandParams {
            @NonNull
            MediationCommand createCommand(@NonNull String mediationToken);
        }

        /**
         * Params for SHOW_AD: the network id, the ad markup as HTML, VAST or native data, and the
         * tracking callbacks.
         */
        static class AdNetworkParams implements CommandParams {
            @NonNull
            private final String adNetworkId;
            @NonNull
            private final Map<String, String> adNetworkSettings;
            @Nullable
            private final String html;
            @Nullable
            private final String vast;
            @Nullable
            private final NativeAdData nativeAdData;
            @NonNull
            private final TrackingUrls callbacks;

            @NonNull
            @Override
            public MediationCommand createCommand(@NonNull String mediationToken) {
                // Delegates to newCommand, which returns the narrower ShowAdCommand type that
                // CommandResponse casts to.
                return newCommand(mediationToken);
            }

            private AdNetworkParams(@NonNull String adNetworkId,
                                    @NonNull Map<String, String> adNetworkSettings,
                                    @Nullable String html,
                                    @Nullable String vast,
                                    @Nullable NativeAdData nativeAdData,
                                    @NonNull TrackingUrls callbacks) {
                this.adNetworkId = adNetworkId;
                this.adNetworkSettings = Collections.unmodifiableMap(adNetworkSettings);
                this.html = html;
                this.vast = vast;
                this.nativeAdData = nativeAdData;
                this.callbacks = callbacks;
            }

            @NonNull
            public ShowAdCommand newCommand(@NonNull String mediationToken) {
                return new ShowAdCommand(
                        mediationToken,
                        adNetworkId,
                        html,
                        vast,
                        nativeAdData,
                        adNetworkSettings,
                        callbacks
                );
            }

            public static class AdNetworkParamsBuilder {
                @NonNull
                private final String adNetworkId;
                @Nullable
                private ParamMap.ParamMapBuilder adNetworkSettings;
                @Nullable
                private final String html;
                @Nullable
                private final String vast;
                @Nullable
                private final NativeAdData.Builder nativeAdDataBuilder;
                @NonNull
                private final TrackingUrls.TrackingUrlsBuilder callbacksBuilder;

                /**
                 * Reads straight from the "params" object: adNetworkId, html and vast are null
                 * when absent, and the native data builder is given the whole params object.
                 */
                public AdNetworkParamsBuilder(@NonNull JSONObject json) {
                    adNetworkId = json.optString("adNetworkId", null);
                    if (json.optJSONObject("adNetworkSettings") != null) {
                        adNetworkSettings = new ParamMap.ParamMapBuilder(json.optJSONObject("adNetworkSettings"));
                    }
                    html = json.optString("html", null);
                    vast = json.optString("vast", null);
                    nativeAdDataBuilder = new NativeAdData.Builder(json);
                    // "callbacks" may be absent; TrackingUrlsBuilder accepts null and then builds
                    // empty URL lists.
                    callbacksBuilder = new TrackingUrls.TrackingUrlsBuilder(json.optJSONObject("callbacks"));
                }

                @Nullable
                public AdNetworkParams build() {
                    AdNetworkParams result = null;
                    if (adNetworkId != null) {
                        if (adNetworkSettings == null) {
                            adNetworkSettings = new ParamMap.ParamMapBuilder();
                        }
                        result = new AdNetworkParams(
                                adNetworkId,
                                adNetworkSettings.build().params,
                                html,
                                vast,
                                nativeAdDataBuilder == null ? null : nativeAdDataBuilder.build(),
                                callbacksBuilder.build()
                        );
                    }
                    return result;
                }
            }
        }

        /**
         * Params for GET_CLIENT_AD: a network id and its settings, turned into a ClientAdCommand.
         */
        static class AdNetworkIdParams implements CommandParams {
            @NonNull
            private final String adNetworkId;
            @NonNull
            private final Map<String, String> adNetworkSettings;

            private AdNetworkIdParams(@NonNull String adNetworkId, @NonNull Map<String, String> adNetworkSettings) {
                this.adNetworkId = adNetworkId;
                this.adNetworkSettings = Collections.unmodifiableMap(adNetworkSettings);
            }

            @NonNull
            @Override
            public MediationCommand createCommand(@NonNull String mediationToken) {
                return new ClientAdCommand(mediationToken, adNetworkId, adNetworkSettings);
            }

            static class AdNetworkIdParamsBuilder {
                @Nullable
                private final String adNetworkId;
                @Nullable
                private ParamMap.ParamMapBuilder adNetworkSettingsBuilder;

                private AdNetworkIdParamsBuilder(@NonNull JSONObject json) {
                    adNetworkId = json.optString("adNetworkId", null);
                    if (json.optJSONObject("adNetworkSettings") != null) {
                        adNetworkSettingsBuilder = new ParamMap.ParamMapBuilder(json.optJSONObject("adNetworkSettings"));
                    }
                }

                @Nullable
                private AdNetworkIdParams build() {
                    AdNetworkIdParams result = null;
                    // TextUtils.isEmpty rejects both null and "", so an entry with "adNetworkId":
                    // "" yields no command.
                    if (!TextUtils.isEmpty(adNetworkId)) {
                        if (adNetworkSettingsBuilder == null) {
                            adNetworkSettingsBuilder = new ParamMap.ParamMapBuilder();
                        }
                        result = new AdNetworkIdParams(adNetworkId, adNetworkSettingsBuilder.build().params);
                    }
                    return result;
                }
            }

        }

        /**
         * Params for GET_SERVER_AD: request data passed along with the settings to a
         * ServerAdCommand.
         */
        static class RequestDataParams implements CommandParams {
            @NonNull
            private final Map<String, String> adNetworkSettings;
            @Nullable
            private final String requestData;

            private RequestDataParams(@NonNull Map<String, String> adNetworkSettings, @Nullable String requestData) {
                this.adNetworkSettings = Collections.unmodifiableMap(adNetworkSettings);
                this.requestData = requestData;
            }

            @NonNull
            @Override
            public MediationCommand createCommand(@NonNull String mediationToken) {
                return new ServerAdCommand(mediationToken, requestData, adNetworkSettings);
            }

            static class RequestDataParamsBuilder {
                @Nullable
                private ParamMap.ParamMapBuilder adNetworkSettingsBuilder;
                @Nullable
                private final String requestData;

                private RequestDataParamsBuilder(@NonNull JSONObject json) {
                    if (json.optJSONObject("adNetworkSettings") != null) {
                        adNetworkSettingsBuilder = new ParamMap.ParamMapBuilder(json.optJSONObject("adNetworkSettings"));
                    }
                    requestData = json.optString("requestData", null);
                }

                @Nullable
                private RequestDataParams build() {
                    RequestDataParams result = null;
                    // requestData is required but may be empty; a missing key gives null here
                    // because optString was given a null fallback.
                    if (requestData != null) {
                        if (adNetworkSettingsBuilder == null) {
                            adNetworkSettingsBuilder = new ParamMap.ParamMapBuilder();
                        }
                        result = new RequestDataParams(adNetworkSettingsBuilder.build().params, requestData);
                    }
                    return result;
                }
            }
        }

        /**
         * Parses one mediation entry of the form {"command": ..., "params": {...}}.
         */
        public static class MediationCommandParser {
            @Nullable
            private AdNetworkIdParams.AdNetworkIdParamsBuilder clientAdBuilder;
            @Nullable
            private AdNetworkParams.AdNetworkParamsBuilder showAdBuilder;
            @Nullable
            private RequestDataParams.RequestDataParamsBuilder serverAdBuilder;

            public MediationCommandParser() {
                // do nothing
            }

            public MediationCommandParser(@NonNull JSONObject json) {
                // A missing or unknown command name, or a "params" value that is missing or not an
                // object, makes the entry invalid; it is logged and left with no builder.
                CommandType command = CommandType.fromName(json.optString("command", null));
                JSONObject params = json.optJSONObject("params");
                if (command == null || params == null) {
                    Logger.warn(String.format("Skipping invalid command [%s]", json));
                } else {
                    switch (command) {
                        case GET_CLIENT_AD:
                            clientAdBuilder = new AdNetworkIdParams.AdNetworkIdParamsBuilder(params);
                            break;
                        case GET_SERVER_AD:
                            serverAdBuilder = new RequestDataParams.RequestDataParamsBuilder(params);
                            break;
                        case SHOW_AD:
                            showAdBuilder = new AdNetworkParams.AdNetworkParamsBuilder(params);
                            break;
                        default:
                            // Reached for CommandType values that have no params form here; the
                            // entry is skipped like an invalid one.
                            Logger.warn(String.format("Unknown command received [%s], skipping.", json));
                            break;
                    }
                }
            }

            @NonNull
            MediationCommandSource build() {
                return new MediationCommandSource(
                        clientAdBuilder != null ? clientAdBuilder.build()
                                : serverAdBuilder != null ? serverAdBuilder.build()
                                : showAdBuilder != null ? showAdBuilder.build()
                                : null
                );
            }
        }
    }

    public static class MediationResponseParser extends ResponseParser {
        @Nullable
        private final String mediationToken;

        @Nullable
        private List<MediationCommandSource.MediationCommandParser> mediations;
        @Nullable
        private AdUnitSettings.AdUnitSettingsBuilder adPlaceSettingsBuilder;

        @Override
        @NonNull
        protected MediationResponse createResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken accessToken
        ) {
            return newResponse(status, message, accessToken);
        }

        public MediationResponseParser(@NonNull String data) throws ResponseParseException {
            super(data);

            JSONArray array;
            // mediations stays null for a "mediation" value that is missing, not an array or
            // empty, which an OK reply then fails on below.
            if (((array = json.optJSONArray("mediation")) != null) && (array.length() > 0)) {
                mediations = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Entries keep array order, and newResponse keeps that order in the command
                    // list.
                    mediations.add(new MediationCommandSource.MediationCommandParser(array.optJSONObject(i)));
                }
            }
            if (json.optJSONObject("adPlaceSettings") != null) {
                adPlaceSettingsBuilder = new AdUnitSettings.AdUnitSettingsBuilder(json.optJSONObject("adPlaceSettings"));
            }
            // optString without a fallback returns "" when the key is missing, so the check below
            // treats an empty token as missing.
            mediationToken = json.optString("mediationToken");
            // Only OK replies must have a token and at least one entry; the check counts entries,
            // not valid commands, so an OK reply whose entries are all invalid passes and yields
            // zero commands.
            if (status == ResponseStatus.OK) {
                if (TextUtils.isEmpty(mediationToken)) {
                    throw new ResponseParseException("Response haven't: [mediationToken]");
                } else if (mediations == null || mediations.isEmpty()) {
                    throw new ResponseParseException("Response haven't: [mediation]");
                }
            }
        }

        @NonNull
        protected MediationResponse newResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken handshake
        ) {
            // Without adPlaceSettings the defaults apply: refresh -1, delay 0, native video off.
            if (adPlaceSettingsBuilder == null) {
                adPlaceSettingsBuilder = new AdUnitSettings.AdUnitSettingsBuilder();
            }

            final List<MediationCommand> commands = new ArrayList<>();
            if (mediations != null && !mediations.isEmpty()) {
                MediationCommand command;
                for (final MediationCommandSource.MediationCommandParser mediation : mediations) {
                    // Entries whose source has no params give null and are skipped; for example
                    // [SHOW_AD with an id, unknown command, GET_CLIENT_AD with an id] gives two
                    // commands, in that order.
                    if ((command = mediation.build().createCommand(mediationToken)) != null) {
                        commands.add(command);
                    }
                }
            }

            return new MediationResponse(
                    status,
                    message,
                    handshake,
                    commands,
                    adPlaceSettingsBuilder.build()
            );
        }

    }
}

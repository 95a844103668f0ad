/*
 * Turns a server reply into an ad response that carries an optional endpoint and a bundle of
 * optional ad settings. AdResponseParser reads the JSON once, in its constructor. It keeps the
 * endpoint string and, when a "settings" object is present, an AdSettingsBuilder. The inherited
 * build() then calls createResponse, which hands off to newResponse to assemble the result.
 * AdSettingsBuilder holds one sub-builder per recognised settings key and builds them only when
 * the response is built, so a key that is missing or has the wrong type yields a null field.
 * Cooldown values arrive in seconds and are stored as milliseconds.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AccessToken;
import com.privito.sdk.banner.AdUnitLimits;
import com.privito.sdk.banner.CacheExpiry;
import com.privito.sdk.banner.CapacityConfig;
import com.privito.sdk.banner.LoggerConfig;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.PeriodicPositionTranslator;

import org.json.JSONObject;

public class AdResponse extends Response {

    /**
     * Null only after a non-OK status; for an OK reply without an "endpoint" key it is the empty
     * string, because optString without a fallback returns "" rather than null.
     */
    @Nullable
    private final String endpoint;
    /**
     * Null when the reply had no "settings" object; each field inside may also be null on its own,
     * so callers check both levels.
     */
    public final AdSettings settings;

    AdResponse(@NonNull ResponseStatus status,
               @Nullable String message,
               @Nullable AccessToken handshake,
               @Nullable String endpoint,
               @Nullable AdSettings settings) {
        super(status, message, handshake);
        this.endpoint = endpoint;
        this.settings = settings;
    }

    @Nullable
    public String getEndpoint() {
        return endpoint;
    }

    @Nullable
    public LoggerConfig getRemoteLoggerSettings() {
        // A missing settings object gives null here, the same as a settings object whose
        // REMOTE_LOGGER key was missing or not a JSON object.
        return settings == null ?
                null :
                settings.remoteLoggerSettings;
    }

    public static class AdResponseParser extends ResponseParser {

        @Nullable
        private String endpoint;
        @Nullable
        private AdSettings.AdSettingsBuilder settingsBuilder;

        /**
         * Called by ResponseParser.build() after its status and handshake checks, so for an ERROR
         * reply the token passed in is already null.
         */
        @Override
        @NonNull
        protected AdResponse createResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken accessToken
        ) {
            return newResponse(status, message, accessToken);
        }

        public AdResponseParser(@NonNull String data) throws ResponseParseException {
            super(data);
            // A missing key gives "" here, not null; newResponse later replaces it with null for
            // any status other than OK.
            endpoint = json.optString("endpoint");
            // Only a JSON object counts; a "settings" value of any other type is ignored and
            // leaves settingsBuilder null, so the response has no settings.
            if (json.optJSONObject("settings") != null) {
                settingsBuilder = new AdSettings.AdSettingsBuilder(json.optJSONObject("settings"));
            }
        }

        @NonNull
        protected AdResponse newResponse(
                @NonNull ResponseStatus status,
                @Nullable String message,
                @Nullable AccessToken handshake
        ) {
            // Only an OK response keeps the endpoint; EMPTY, ERROR and any other status get null
            // even if the reply included one.
            if (status != ResponseStatus.OK) {
                endpoint = null;
            }
            return new AdResponse(
                    status,
                    message,
                    handshake,
                    endpoint,
                    settingsBuilder != null ? settingsBuilder.build() : null
            );
        }

    }

    /**
     * Every field may be null when its key was missing or not a JSON object, so each one needs its
     * own null check before use.
     */
    public static class AdSettings {
        public final CacheExpiry doNotDisturb;
        public final PeriodicPositionTranslator streamAdPositioning;
        public final AdUnitLimits adPoolSettings;
        public final CapacityConfig inFeedAdPoolSettings;
        public final Cooldown cooldown;
        /**
         * Package-private; outside code reaches it through AdResponse.getRemoteLoggerSettings,
         * which also covers the case of no settings at all.
         */
        final LoggerConfig remoteLoggerSettings;
        @Nullable
        public final String dynamicLayoutTemplateUrl;
        public final ImpressionOptions impressionOptions;

        AdSettings(@Nullable CacheExpiry doNotDisturb,
                    @Nullable PeriodicPositionTranslator streamAdPositioning,
                    @Nullable AdUnitLimits adPoolSettings,
                    @Nullable CapacityConfig inFeedAdPoolSettings,
                    @Nullable Cooldown coolDown,
                    @Nullable LoggerConfig remoteLoggerSettings,
                    @Nullable ImpressionOptions impressionOptions,
                    @Nullable String dynamicLayoutTemplateUrl) {
            this.doNotDisturb = doNotDisturb;
            this.streamAdPositioning = streamAdPositioning;
            this.adPoolSettings = adPoolSettings;
            this.inFeedAdPoolSettings = inFeedAdPoolSettings;
            this.cooldown = coolDown;
            this.remoteLoggerSettings = remoteLoggerSettings;
            this.dynamicLayoutTemplateUrl = dynamicLayoutTemplateUrl;
            this.impressionOptions = impressionOptions;
        }

        static final class AdSettingsBuilder {
            @Nullable
            private LoggerConfig.Builder remoteLoggerBuilder;
            @Nullable
            private CacheExpiry.Builder doNotDisturbBuilder;
            @Nullable
            private PeriodicPositionTranslator.Builder streamAdPositioningBuilder;
            @Nullable
            private AdUnitLimits.Builder adPoolSettingsBuilder;
            @Nullable
            private CapacityConfig.Builder inFeedAdPoolSettingsBuilder;
            @Nullable
            private Cooldown.CooldownBuilder cooldownBuilder;
            @Nullable
            private Templates.TemplateUrl templatesBuilder;
            @Nullable
            private ImpressionOptions.Builder impressionOptionsBuilder;

            /**
             * Each key is accepted only as a JSON object and any other value type is skipped,
             * except DO_NOT_DISTURB, which has a second case below.
             */
            private AdSettingsBuilder(@NonNull JSONObject json) {
                if (json.optJSONObject("REMOTE_LOGGER") != null) {
                    remoteLoggerBuilder = new LoggerConfig.Builder(json.optJSONObject("REMOTE_LOGGER"));
                }
                // A DO_NOT_DISTURB value that is present but not an object, for example true or a
                // number, builds a forever expiry; only a missing key leaves it null.
                if (json.optJSONObject("DO_NOT_DISTURB") != null) {
                    doNotDisturbBuilder = new CacheExpiry.Builder(json.optJSONObject("DO_NOT_DISTURB"));
                } else if (json.has("DO_NOT_DISTURB")) {
                    doNotDisturbBuilder = new CacheExpiry.Builder().setForever(true);
                }
                if (json.optJSONObject("IN_FEED") != null) {
                    streamAdPositioningBuilder = new PeriodicPositionTranslator.Builder(
                            json.optJSONObject("IN_FEED")
                    );
                }
                if (json.optJSONObject("AD_POOL") != null) {
                    adPoolSettingsBuilder = new AdUnitLimits.Builder(json.optJSONObject("AD_POOL"));
                }
                if (json.optJSONObject("AD_POOL_IN_FEED") != null) {
                    inFeedAdPoolSettingsBuilder = new CapacityConfig.Builder(json.optJSONObject("AD_POOL_IN_FEED"));
                }
                if (json.optJSONObject("COOLDOWN") != null) {
                    cooldownBuilder = new Cooldown.CooldownBuilder(json.optJSONObject("COOLDOWN"));
                }
                if (json.optJSONObject("TEMPLATE") != null) {
                    templatesBuilder = new Templates.TemplateUrl(json.optJSONObject("TEMPLATE"));
                }
                if (json.optJSONObject("IMPRESSION_CHECKING") != null) {
                    impressionOptionsBuilder = new ImpressionOptions.Builder(
                            json.optJSONObject("IMPRESSION_CHECKING")
                    );
                }
            }

            @NonNull
            private AdSettings build() {
                return new AdSettings(
                        doNotDisturbBuilder == null ? null : doNotDisturbBuilder.build(),
                        streamAdPositioningBuilder == null ? null : streamAdPositioningBuilder.build(),
                        adPoolSettingsBuilder == null ? null : adPoolSettingsBuilder.build(),
                        inFeedAdPoolSettingsBuilder == null ? null : inFeedAdPoolSettingsBuilder.build(),
                        cooldownBuilder == null ? null : cooldownBuilder.build(),
                        remoteLoggerBuilder == null ? null : remoteLoggerBuilder.build(),
                        impressionOptionsBuilder == null ? null : impressionOptionsBuilder.build(),
                        templatesBuilder != null ? templatesBuilder.getUrl() : null
                );
            }
        }

        static class Templates {
            static class TemplateUrl {
                @Nullable
                private final String url;

                TemplateUrl(@NonNull JSONObject json) {
                    // optString without a fallback yields "" when "url" is missing, so getUrl
                    // returns "" rather than null in that case.
                    url = json.optString("url");
                }

                @Nullable
                String getUrl() {
                    return url;
                }
            }
        }

        /**
         * Cooldown periods in milliseconds for four events; null means the reply gave no usable
         * value for that event. The fields are public and not final, so holders can change them
         * after parsing.
         */
        public final static class Cooldown {
            @Nullable
            public Long impressionMillis;
            @Nullable
            public Long clickMillis;
            @Nullable
            public Long responseEmptyMillis;
            @Nullable
            public Long responseErrorMillis;

            private Cooldown(
                    @Nullable Long impressionMillis,
                    @Nullable Long clickMillis,
                    @Nullable Long responseEmptyMillis,
                    @Nullable Long responseErrorMillis) {
                this.impressionMillis = impressionMillis;
                this.clickMillis = clickMillis;
                this.responseEmptyMillis = responseEmptyMillis;
                this.responseErrorMillis = responseErrorMillis;
            }

            final static class CooldownBuilder {
                @Nullable
                private Long impressionMillis;
                @Nullable
                private Long clickMillis;
                @Nullable
                private Long responseEmptyMillis;
                @Nullable
                private Long responseErrorMillis;

                CooldownBuilder() {
                    // do nothing
                }

                /**
                 * Values are read as whole seconds and multiplied by 1000L, so the product is a
                 * long and cannot overflow int; for example "click": 30 gives clickMillis 30000.
                 */
                CooldownBuilder(@NonNull JSONObject json) {
                    // -1 is the absent marker, so an explicit -1 is treated like a missing key;
                    // other negatives pass this check and are cleared in build().
                    if (json.optInt("impression", -1) != -1) {
                        impressionMillis = json.optInt("impression") * 1000L;
                    }
                    if (json.optInt("click", -1) != -1) {
                        clickMillis = json.optInt("click") * 1000L;
                    }
                    if (json.optInt("responseEmpty", -1) != -1) {
                        responseEmptyMillis = json.optInt("responseEmpty") * 1000L;
                    }
                    if (json.optInt("responseError", -1) != -1) {
                        responseErrorMillis = json.optInt("responseError") * 1000L;
                    }
                }

                @NonNull
                final Cooldown build() {
                    if (impressionMillis != null) {
                        if (impressionMillis < 0L) {
                            impressionMillis = null;
                        }
                    }
                    if (clickMillis != null) {
                        if (clickMillis < 0L) {
                            clickMillis = null;
                        }
                    }
                    if (responseEmptyMillis != null) {
                        if (responseEmptyMillis < 0L) {
                            responseEmptyMillis = null;
                        }
                    }
                    if (responseErrorMillis != null) {
                        if (responseErrorMillis < 0L) {
                            responseErrorMillis = null;
                        }
                    }

                    return new Cooldown(impressionMillis, clickMillis, responseEmptyMillis, responseErrorMillis);
                }
            }
        }
    }

}

/*
 * Keeps per-ad-unit state shared across the process: cooldown and TTL timings, impression options,
 * a do-not-disturb window, the request timeout, the handshake token, and layout and positioning
 * settings from the server. getInstance creates one storage per ad unit id on first use and
 * returns that same object afterwards. set layers an ad response's settings over the current
 * timings; impressions and clicks start the request timeout, and empty or error responses open a
 * do-not-disturb window. All times are measured with SystemClock.uptimeMillis.
 */
package com.privito.sdk.banner;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.network.response.AdResponse;
import com.privito.sdk.nativead.PeriodicPositionTranslator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdUnitStorage {

    @NonNull
    private static final Map<String, AdUnitStorage> INSTANCES = new ConcurrentHashMap<>();
    @NonNull
    private final AdType adType;
    @NonNull
    AdTimings delay;
    @NonNull
    private ImpressionOptions impressionOptions;
    @Nullable
    private CacheExpiry doNotDisturb;
    @Nullable
    private PeriodicPositionTranslator streamAdPositioning;
    @Nullable
    private CapacityConfig inFeedAdPoolSettings;
    @Nullable
    private AccessToken handshake;
    @Nullable
    private Timeout timeout;
    @Nullable
    private LayoutTemplate dynamicLayoutTemplate;

    private AdUnitStorage(@NonNull AdType adType) {
        this.adType = adType;
        this.delay = new AdTimings.Builder().build(adType);
        this.impressionOptions = new ImpressionOptions.Builder().build();
    }

    @NonNull
    public static AdUnitStorage getInstance(@NonNull String adUnitId, @NonNull AdType adType) {
        // A later call with a different adType still returns the storage created with the first
        // type.
        AdUnitStorage unitStorage = INSTANCES.get(adUnitId);

        if (unitStorage == null) {
            unitStorage = new AdUnitStorage(adType);
            INSTANCES.put(adUnitId, unitStorage);
        }

        return unitStorage;
    }

    /**
     * Does nothing when no storage exists yet for the id, so it never creates one.
     */
    public static void resetHandshake(@NonNull String adUnitId) {
        final AdUnitStorage storage = INSTANCES.get(adUnitId);
        if (storage != null) {
            storage.resetHandshake();
        }
    }

    public void set(@NonNull AdResponse.AdSettings settings) {
        // These three are overwritten even when the response leaves them null, unlike
        // impressionOptions below.
        doNotDisturb = settings.doNotDisturb;
        streamAdPositioning = settings.streamAdPositioning;
        inFeedAdPoolSettings = settings.inFeedAdPoolSettings;

        dynamicLayoutTemplate = new LayoutTemplate.Builder()
                .setUrl(settings.dynamicLayoutTemplateUrl)
                .build();

        // Both TTL blocks run in order, so an in-feed pool TTL overrides the plain pool TTL when
        // both are present. A null TTL makes build fall back to adType.ttlMillis().
        if (settings.adPoolSettings != null) {
            delay = delay.toBuilder()
                    .setAdUnitTtlMillis(settings.adPoolSettings.adUnitTtlMillis)
                    .build(adType);
        }
        if (settings.inFeedAdPoolSettings != null) {
            delay = delay.toBuilder()
                    .setAdUnitTtlMillis(settings.inFeedAdPoolSettings.adUnitTtlMillis)
                    .build(adType);
        }
        // toBuilder keeps current values, but any setter given null resets that timing to its
        // default in build; for example a null click cooldown turns an earlier 5000 into 0.
        if (settings.cooldown != null) {
            delay = delay.toBuilder()
                    .setClickMillis(settings.cooldown.clickMillis)
                    .setImpressionMillis(settings.cooldown.impressionMillis)
                    .setResponseEmptyMillis(settings.cooldown.responseEmptyMillis)
                    .setResponseErrorMillis(settings.cooldown.responseErrorMillis)
                    .build(adType);
        }
        if (settings.impressionOptions != null) {
            impressionOptions = settings.impressionOptions;
        }
    }

    @Nullable
    public CapacityConfig getInFeedAdPoolSettings() {
        return inFeedAdPoolSettings;
    }

    public void setHandshake(@Nullable AccessToken handshake) {
        this.handshake = handshake;
    }

    @Nullable
    public String getHandshakeKey() {
        return handshake == null ? null : handshake.getKey();
    }

    public void resetHandshake() {
        if (handshake != null) {
            handshake.clearKey();
        }
    }

    /**
     * No handshake counts as expired here but not as valid in hasValidHandshake.
     */
    public boolean isHandshakeExpired() {
        return handshake == null || handshake.isExpired();
    }

    public boolean hasValidHandshake() {
        return handshake != null && handshake.isValid();
    }

    public boolean isDoNotDisturb() {
        return doNotDisturb != null && doNotDisturb.isActive();
    }

    /**
     * Opens a window lasting responseEmptyMillis, 30000 unless the server set another value.
     */
    public void setDoNotDisturbByEmptyResponse() {
        doNotDisturb = new CacheExpiry.Builder().setDelayMillis(delay.responseEmptyMillis).build();
    }

    public void setDoNotDisturbByErrorResponse() {
        doNotDisturb = new CacheExpiry.Builder().setDelayMillis(delay.responseErrorMillis).build();
    }

    @Nullable
    public PeriodicPositionTranslator getStreamAdPositioning() {
        return streamAdPositioning;
    }

    @NonNull
    public ImpressionOptions getImpressionOptions() {
        return impressionOptions;
    }

    /**
     * Elapsed time is clamped at zero and must exceed the TTL strictly: with a TTL of 60000 and
     * sinceTime 1000, uptime 61000 is not expired but 61001 is. sinceTime must come from
     * SystemClock.uptimeMillis.
     */
    boolean isTtlExpired(long sinceTime) {
        return delay.adUnitTtlMillis < Math.max(0, SystemClock.uptimeMillis() - sinceTime);
    }

    /**
     * True when no timeout was ever started, so requests are allowed by default.
     */
    boolean isRequestTimeoutElapsed() {
        return timeout == null || timeout.isExpired();
    }

    /**
     * Integer division truncates, so 1999 ms remaining reports 1 second.
     */
    long getRequestTimeoutRemainingSeconds() {
        return timeout == null ? 0L : timeout.getRemainingMillis() / 1000L;
    }

    /**
     * Restarting replaces any running timeout; a zero impression delay creates one that is already
     * expired.
     */
    void startRequestTimeoutByImpression() {
        timeout = new Timeout(delay.impressionMillis);
    }

    void startRequestTimeoutByClick() {
        timeout = new Timeout(delay.clickMillis);
    }

    @Nullable
    public LayoutTemplate getDynamicLayoutTemplate() {
        return dynamicLayoutTemplate;
    }

    public void setDynamicLayoutTemplate(@Nullable LayoutTemplate dynamicLayoutTemplate) {
        this.dynamicLayoutTemplate = dynamicLayoutTemplate;
    }

    /**
     * Immutable set of delays in milliseconds; build fills defaults so every field is set.
     */
    static final class AdTimings {
        final long impressionMillis;
        final long clickMillis;
        final long responseEmptyMillis;
        final long responseErrorMillis;
        final long adUnitTtlMillis;

        private AdTimings(long impressionMillis,
                          long clickMillis,
                          long responseEmptyMillis,
                          long responseErrorMillis,
                          long adUnitTtlMillis) {
            this.impressionMillis = impressionMillis;
            this.clickMillis = clickMillis;
            this.responseEmptyMillis = responseEmptyMillis;
            this.responseErrorMillis = responseErrorMillis;
            this.adUnitTtlMillis = adUnitTtlMillis;
        }

        @NonNull
        final Builder toBuilder() {
            return new Builder(this);
        }

        public static class Builder {
            private Long impressionMillis;
            private Long clickMillis;
            private Long responseEmptyMillis;
            private Long responseErrorMillis;
            private Long adUnitTtlMillis;

            public Builder() {
            }

            public Builder(@NonNull AdTimings origin) {
                this.impressionMillis = origin.impressionMillis;
                this.clickMillis = origin.clickMillis;
                this.responseErrorMillis = origin.responseErrorMillis;
                this.responseEmptyMillis = origin.responseEmptyMillis;
                this.adUnitTtlMillis = origin.adUnitTtlMillis;
            }

            public Builder setImpressionMillis(Long timeMillis) {
                this.impressionMillis = timeMillis;
                return this;
            }

            public Builder setClickMillis(Long timeMillis) {
                this.clickMillis = timeMillis;
                return this;
            }

            public Builder setResponseErrorMillis(Long timeMillis) {
                this.responseErrorMillis = timeMillis;
                return this;
            }

            public Builder setResponseEmptyMillis(Long timeMillis) {
                this.responseEmptyMillis = timeMillis;
                return this;
            }

            Builder setAdUnitTtlMillis(Long timeMillis) {
                this.adUnitTtlMillis = timeMillis;
                return this;
            }

            /**
             * Defaults: impression and click 0, empty and error responses 30000, TTL from the ad
             * type. The builder's own fields keep these defaults after build.
             */
            public AdTimings build(@NonNull AdType adType) {
                impressionMillis = impressionMillis != null ? impressionMillis : 0L;
                clickMillis = clickMillis != null ? clickMillis : 0L;
                responseEmptyMillis = responseEmptyMillis != null ? responseEmptyMillis : (long) (30 * 1000);
                responseErrorMillis = responseErrorMillis != null ? responseErrorMillis : (long) (30 * 1000);
                adUnitTtlMillis = adUnitTtlMillis != null ? adUnitTtlMillis : adType.ttlMillis();
                return new AdTimings(impressionMillis, clickMillis, responseEmptyMillis, responseErrorMillis, adUnitTtlMillis);
            }
        }
    }

    static class Timeout {

        private final long expiresAtMillis;

        /**
         * A zero delay stores 0, which is never later than the current uptime, so the timeout is
         * expired at once; otherwise a 5000 delay at uptime 10000 expires at 15000.
         */
        Timeout(long delayMillis) {
            expiresAtMillis = delayMillis != 0 ? SystemClock.uptimeMillis() + delayMillis : 0;
        }

        boolean isExpired() {
            return expiresAtMillis <= SystemClock.uptimeMillis();
        }

        /**
         * Never negative: returns 0 once expired, so at uptime 12500 in the example above it gives
         * 2500.
         */
        long getRemainingMillis() {
            return isExpired() ? 0 : expiresAtMillis - SystemClock.uptimeMillis();
        }
    }
}

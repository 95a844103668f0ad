/*
 * Holds the insights collection settings: the upload endpoint, the send interval and byte limit,
 * the on/off state, two TTLs, the metric list, the current encryption key and a set of further
 * keys, an expiry on the uptime clock and a failure count. Instances are made through
 * ConfigurationBuilder, which reads from SharedPreferences, from a server JSON object or from an
 * existing instance, and build fills every missing or out-of-range value with a default. The
 * checks isCollecting, isReadyForRotation and isUploadable decide which delays getNextDelay takes
 * into account. mergeWith folds a newer configuration into this one and moves a replaced key into
 * the key set. save writes the same preference names the builder's preference constructor reads
 * back.
 */
package com.privito.sdk.insights;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.Body;
import com.privito.sdk.network.http.ByteArrayBody;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Configuration {

    final String endpointUrl;
    final long sendIntervalMillis;
    final long sendLimitBytes;
    final CollectionState state;
    final EncryptionKey encryptionKey;
    /**
     * Further keys whose expiry sets the upload delay; mergeWith adds the replaced current key
     * here, and EncryptionKeysBuilder.build keeps one key per id.
     */
    final Set<EncryptionKey> encryptionKeys;
    final long ttlMillis;
    final long collectedSignalsTtlMillis;
    final List<Metric> metrics;
    /**
     * Deadline on SystemClock.uptimeMillis, not wall time; build sets it to the current uptime
     * plus ttlMillis when it is unset.
     */
    final long expiredMillis;
    /**
     * Any value other than 0 stops collecting and uploading, while isReadyForRotation accepts 0 or
     * less.
     */
    final int numFailures;

    Configuration(EncryptionKey encryptionKey, Set<EncryptionKey> encryptionKeys, String endpointUrl, long sendIntervalMillis,
                   long sendLimitBytes, List<Metric> metrics, CollectionState state, long ttlMillis, long collectedSignalsTtlMillis,
                   long expiredMillis, int numFailures) {
        this.encryptionKey = encryptionKey;
        this.endpointUrl = endpointUrl;
        this.sendIntervalMillis = sendIntervalMillis;
        this.sendLimitBytes = sendLimitBytes;
        this.ttlMillis = ttlMillis;
        this.collectedSignalsTtlMillis = collectedSignalsTtlMillis;
        this.state = state;
        this.metrics = Collections.unmodifiableList(metrics);
        this.encryptionKeys = Collections.unmodifiableSet(encryptionKeys);
        this.expiredMillis = expiredMillis;
        this.numFailures = numFailures;
    }

    /**
     * DateUtils.formatElapsedTime takes seconds, so the delay is divided by 1000 first; for
     * example, 90000 ms logs as "01:30". Long.MAX_VALUE, meaning nothing is scheduled, logs as
     * "None". The delay comes back unchanged so calls can sit inside Math.min.
     */
    private static long logDelay(final long delay, String message) {
        Logger.logPrivate(message + (delay == Long.MAX_VALUE ? "None" : DateUtils.formatElapsedTime(delay / 1000L)));
        return delay;
    }

    /**
     * Writes under the same names that ConfigurationBuilder(SharedPreferences, String) reads, so a
     * save followed by a load gives the same values, including expiry and failure count.
     */
    void save(SharedPreferences.Editor preferences, String prefix) {
        if (encryptionKey != null) {
            encryptionKey.save(preferences, prefix + ".encryptionKey");
        } else {
            EncryptionKey.removeKeys(preferences, prefix + ".encryptionKey");
        }
        preferences
            .putString(prefix + ".endpointUrl", endpointUrl)
            .putLong(prefix + ".sendInterval", sendIntervalMillis)
            .putLong(prefix + ".sendLimitBytes", sendLimitBytes)
            .putLong(prefix + ".ttl", ttlMillis)
            .putLong(prefix + ".collectedSignalsTtl", collectedSignalsTtlMillis)
            .putString(prefix + ".collectionState", state.name());
        // Metrics and further keys each store a count at their prefix and one entry per index
        // below it.
        new MetricSet(metrics).save(preferences, prefix + ".signals");
        new EncryptionKeys(encryptionKeys).save(preferences, prefix + ".encryptionKeys");
        preferences
            .putLong(prefix + ".expired", expiredMillis)
            .putInt(prefix + ".numFailures", numFailures);
    }

    /**
     * Collecting needs all three at once: not expired, no failures, and the state ENABLED. A
     * DISABLED state, which build uses when none is given, stops it.
     */
    boolean isCollecting() {
        return !isExpired() && numFailures == 0 && state == CollectionState.ENABLED;
    }

    /**
     * The current key is due for rotation once it has expired or once the sampled signal bytes
     * reach sendLimitBytes. For example, with the default limit of 1000000, a key with
     * signalSampleBytes of 1000000 is ready.
     */
    boolean isReadyForRotation() {
        return numFailures <= 0
            && encryptionKey != null
            && (encryptionKey.isExpired() || encryptionKey.signalSampleBytes >= sendLimitBytes);
    }

    /**
     * Uploading needs an endpoint, no failures and at least one key in encryptionKeys; the current
     * key alone does not count.
     */
    boolean isUploadable() {
        return !TextUtils.isEmpty(endpointUrl)
            && numFailures == 0
            && !encryptionKeys.isEmpty();
    }

    boolean isExpired() {
        // Uptime resets at reboot, so an expiry more than one backoff window ahead counts as passed.
        long now = SystemClock.uptimeMillis();
        return expiredMillis <= now || expiredMillis - new Backoff(numFailures, ttlMillis).delayMillis() > now;
    }

    long getTimeUntilExpiry() {
        // An already expired configuration gives an immediate delay instead of a negative one.
        return isExpired() ? 0L : expiredMillis - SystemClock.uptimeMillis();
    }

    /**
     * Returns the smallest of the delays that apply, and Long.MAX_VALUE if none does. The expiry
     * delay always counts. The gathering and rotation delays count only when there is a current
     * key and their check passes, and the upload delay counts only when uploading is possible. For
     * example, expiry in 5 minutes and a metric due in 2 minutes give 2 minutes.
     */
    long getNextDelay() {
        long delay = Long.MAX_VALUE;
        delay = Math.min(delay, logDelay(getTimeUntilExpiry(), "Insights | configuration update delay: "));
        if (encryptionKey != null) {
            if (isCollecting()) {
                delay = Math.min(delay, logDelay(new MetricSet(metrics).getNextDelay(), "Insights | data gathering delay: "));
            }
            if (isReadyForRotation()) {
                delay = Math.min(delay, logDelay(encryptionKey.getExpiryDelay(), "Insights | signals rotation delay: "));
            }
        }
        if (isUploadable()) {
            delay = Math.min(delay, logDelay(new EncryptionKeys(encryptionKeys).getNextRotationDelay(), "Insights | data upload delay: "));
        }
        return delay;
    }

    /**
     * Returns null when JSON building or encoding fails, so callers have to handle a missing body.
     */
    Body toRequestBody() {
        Body body;
        try {
            body = new ByteArrayBody(toJson().toString(), "application/json");
        } catch (UnsupportedEncodingException | JSONException e) {
            body = null;
        }
        return body;
    }

    JSONObject toJson() throws JSONException {
        return fillJson(new JSONObject());
    }

    /**
     * The request body carries only the "signals" array; keys, endpoint and timing are left out.
     */
    private JSONObject fillJson(JSONObject object) throws JSONException {
        object.put("signals", new MetricSet(metrics).toJson());
        return object;
    }

    Configuration.ConfigurationBuilder newBuilder() {
        return new Configuration.ConfigurationBuilder(this);
    }

    /**
     * Starts from a copy of this configuration and takes every setting from other. The current key
     * is chosen by comparing key strings. Expiry and failure count are set to null, so build
     * restarts the expiry at now plus the new ttl and resets failures to 0.
     */
    Configuration mergeWith(Configuration other) {
        Configuration.ConfigurationBuilder builder = new Configuration.ConfigurationBuilder(this);
        if (encryptionKey != null && other.encryptionKey != null) {
            // If the key string is the same, the stored id is kept, so data already tied to that
            // id still matches. The other fields come from the incoming key.
            if (TextUtils.equals(encryptionKey.key, other.encryptionKey.key)) {
                builder.setEncryptionKey(
                    other.encryptionKey.toBuilder().setId(encryptionKey.id)
                );
            } else {
                // If the key string differs, the incoming key gets a fresh random id and the old
                // key builder joins the set of further keys.
                builder
                    .setEncryptionKey(
                        other.encryptionKey.toBuilder()
                            .setId(UUID.randomUUID().toString())
                    )
                    .setEncryptionKeysBuilder(
                        new EncryptionKeys(encryptionKeys).toBuilder().addKey(
                            encryptionKey.toBuilder()
                        )
                    );
            }
        } else if (encryptionKey == null && other.encryptionKey != null) {
            // When only the incoming configuration has a key, it is adopted with a new id. When
            // only this one has a key, the copied builder keeps it.
            builder.setEncryptionKey(
                other.encryptionKey.toBuilder().setId(UUID.randomUUID().toString())
            );
        }
        builder
            .setEndpointUrl(other.endpointUrl)
            .setSendIntervalMillis(other.sendIntervalMillis)
            .setSendLimitBytes(other.sendLimitBytes)
            .setMetricSetBuilder(new MetricSet(metrics).mergeMetrics(other.metrics).toBuilder())
            .setState(other.state)
            .setTtlMillis(other.ttlMillis)
            .setCollectedSignalsTtlMillis(other.collectedSignalsTtlMillis)
            .setExpiredMillis(null)
            .setNumFailures(null);
        return builder.build();
    }

    enum CollectionState {
        ENABLED, DISABLED;

        /**
         * Matches names without regard to case, so "enabled" gives ENABLED. An empty or unknown
         * value gives null, which build turns into DISABLED.
         */
        static CollectionState fromValue(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (Configuration.CollectionState state : CollectionState.values()) {
                    if (state.name().equalsIgnoreCase(value)) {
                        return state;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Holds values as nullable wrappers so build can tell "not given" apart from a real zero and
     * apply defaults only to the first.
     */
    static class ConfigurationBuilder {

        private String endpointUrl;
        private Long sendIntervalMillis;
        private Long sendLimitBytes;
        private CollectionState state;
        private EncryptionKey.EncryptionKeyBuilder encryptionKeyBuilder;
        private EncryptionKeys.EncryptionKeysBuilder encryptionKeysBuilder;
        private Long ttlMillis;
        private Long collectedSignalsTtlMillis;
        private MetricSet.MetricSetBuilder metricSetBuilder;
        private Long expiredMillis;
        private Integer numFailures;

        /**
         * Fields whose preference is absent stay null and get defaults in build, so a first run
         * with empty preferences still gives a valid configuration.
         */
        ConfigurationBuilder(SharedPreferences preferences, String prefix) {
            encryptionKeyBuilder = new EncryptionKey.EncryptionKeyBuilder(preferences, prefix + ".encryptionKey");
            endpointUrl = preferences.getString(prefix + ".endpointUrl", null);
            if (preferences.contains(prefix + ".sendInterval")) {
                sendIntervalMillis = preferences.getLong(prefix + ".sendInterval", 0L);
            }
            if (preferences.contains(prefix + ".sendLimitBytes")) {
                sendLimitBytes = preferences.getLong(prefix + ".sendLimitBytes", 0L);
            }
            if (preferences.contains(prefix + ".ttl")) {
                ttlMillis = preferences.getLong(prefix + ".ttl", 0L);
            }
            if (preferences.contains(prefix + ".collectedSignalsTtl")) {
                collectedSignalsTtlMillis = preferences.getLong(prefix + ".collectedSignalsTtl", 0L);
            }
            state = CollectionState.fromValue(preferences.getString(prefix + ".collectionState", null));
            metricSetBuilder = new MetricSet.MetricSetBuilder(preferences, prefix + ".signals");
            // Without a stored count, the builder stays null and build makes an empty key set.
            if (preferences.contains(prefix + ".encryptionKeys")) {
                encryptionKeysBuilder = new EncryptionKeys.EncryptionKeysBuilder(preferences, prefix + ".encryptionKeys");
            }
            if (preferences.contains(prefix + ".expired")) {
                expiredMillis = preferences.getLong(prefix + ".expired", 0L);
            }
            if (preferences.contains(prefix + ".numFailures")) {
                numFailures = preferences.getInt(prefix + ".numFailures", 0);
            }
        }

        /**
         * Copies expiry and failure count as well, so a build from newBuilder keeps them unless a
         * setter clears them with null.
         */
        private ConfigurationBuilder(Configuration old) {
            encryptionKeyBuilder = old.encryptionKey == null ? null : old.encryptionKey.toBuilder();
            endpointUrl = old.endpointUrl;
            sendIntervalMillis = old.sendIntervalMillis;
            sendLimitBytes = old.sendLimitBytes;
            ttlMillis = old.ttlMillis;
            collectedSignalsTtlMillis = old.collectedSignalsTtlMillis;
            state = old.state;
            metricSetBuilder = new MetricSet.MetricSetBuilder(old.metrics);
            encryptionKeysBuilder = new EncryptionKeys(old.encryptionKeys).toBuilder();
            expiredMillis = old.expiredMillis;
            numFailures = old.numFailures;
        }

        Configuration.ConfigurationBuilder setEncryptionKey(EncryptionKey.EncryptionKeyBuilder encryptionKeyBuilder) {
            this.encryptionKeyBuilder = encryptionKeyBuilder;
            return this;
        }

        /**
         * Starts from an empty key builder when none exists, then lets the updater return the
         * builder to use from here on.
         */
        Configuration.ConfigurationBuilder updateEncryptionKey(Insights.Updater<EncryptionKey.EncryptionKeyBuilder> update) {
            if (encryptionKeyBuilder == null) {
                encryptionKeyBuilder = new EncryptionKey.EncryptionKeyBuilder();
            }
            encryptionKeyBuilder = update.update(encryptionKeyBuilder);
            return this;
        }

        Configuration.ConfigurationBuilder setEndpointUrl(String endpointUrl) {
            this.endpointUrl = endpointUrl;
            return this;
        }

        Configuration.ConfigurationBuilder setSendIntervalMillis(Long sendIntervalMillis) {
            this.sendIntervalMillis = sendIntervalMillis;
            return this;
        }

        Configuration.ConfigurationBuilder setSendLimitBytes(Long networkMaxBytes) {
            this.sendLimitBytes = networkMaxBytes;
            return this;
        }

        Configuration.ConfigurationBuilder setTtlMillis(Long ttlMillis) {
            this.ttlMillis = ttlMillis;
            return this;
        }

        Configuration.ConfigurationBuilder setCollectedSignalsTtlMillis(Long CollectedSignalsTtlMillis) {
            this.collectedSignalsTtlMillis = CollectedSignalsTtlMillis;
            return this;
        }

        Configuration.ConfigurationBuilder setState(CollectionState state) {
            this.state = state;
            return this;
        }

        Configuration.ConfigurationBuilder setMetricSetBuilder(MetricSet.MetricSetBuilder metricSetBuilder) {
            this.metricSetBuilder = metricSetBuilder;
            return this;
        }

        /**
         * Converting through MetricSet drops metrics with a duplicate key, keeping the last one
         * given.
         */
        Configuration.ConfigurationBuilder setMetrics(List<Metric> metrics) {
            this.metricSetBuilder = new MetricSet(metrics).toBuilder();
            return this;
        }

        Configuration.ConfigurationBuilder setEncryptionKeysBuilder(EncryptionKeys.EncryptionKeysBuilder encryptionKeysBuilder) {
            this.encryptionKeysBuilder = encryptionKeysBuilder;
            return this;
        }

        Configuration.ConfigurationBuilder setEncryptionKeys(Set<EncryptionKey> encryptionKeys) {
            encryptionKeysBuilder = new EncryptionKeys(encryptionKeys).toBuilder();
            return this;
        }

        Configuration.ConfigurationBuilder setExpiredMillis(Long expiredMillis) {
            this.expiredMillis = expiredMillis;
            return this;
        }

        Configuration.ConfigurationBuilder setNumFailures(Integer numFailures) {
            this.numFailures = numFailures;
            return this;
        }

        /**
         * Reads a server response. Further keys, expiry and failure count are not read, so build
         * starts a new expiry and a zero failure count for them. An absent or empty
         * "encryptionKey" makes the key build to null.
         */
        ConfigurationBuilder(JSONObject jsonObject) {
            encryptionKeyBuilder = new EncryptionKey
                .EncryptionKeyBuilder()
                .setKey(jsonObject.optString("encryptionKey", null));
            endpointUrl = jsonObject.optString("endpointUrl", null);
            // -1 marks an absent field, so a field actually sent as -1 is also treated as absent
            // and defaulted in build.
            if (jsonObject.optLong("sendInterval", -1L) != -1L) {
                sendIntervalMillis = jsonObject.optLong("sendInterval");
            }
            if (jsonObject.optLong("sendLimitBytes", -1L) != -1L) {
                sendLimitBytes = jsonObject.optLong("sendLimitBytes");
            }
            if (jsonObject.optLong("ttl", -1L) != -1L) {
                ttlMillis = jsonObject.optLong("ttl");
            }
            if (jsonObject.optLong("collectedSignalsTtl", -1L) != -1L) {
                collectedSignalsTtlMillis = jsonObject.optLong("collectedSignalsTtl");
            }
            state = CollectionState.fromValue(jsonObject.optString("collectionState", null));
            metricSetBuilder = new MetricSet
                .MetricSetBuilder(jsonObject.optJSONArray("signals"));
        }

        /**
         * Fills defaults in order. sendIntervalMillis must be settled before it is copied into the
         * key's TTL.
         */
        Configuration build() {
            if (sendIntervalMillis == null || sendIntervalMillis < 0L) {
                sendIntervalMillis = 0L;
            }
            if (encryptionKeyBuilder != null) {
                // The key's TTL always follows the send interval. For example, an interval of 0
                // leads EncryptionKey's build to fall back to its own one-day TTL.
                encryptionKeyBuilder.setTtlMillis(sendIntervalMillis);
            }
            // A limit of 0 is kept; only null or a negative value falls back to 1000000.
            if (sendLimitBytes == null || sendLimitBytes < 0L) {
                sendLimitBytes = 1000000L;
            }
            // A TTL of zero or less falls back to one day, 86400000 ms.
            if (ttlMillis == null || ttlMillis <= 0L) {
                ttlMillis = 24 * 60 * 60 * 1000L;
            }
            if (collectedSignalsTtlMillis == null || collectedSignalsTtlMillis <= 0L) {
                collectedSignalsTtlMillis = 120960000L;
            }
            if (state == null) {
                state = CollectionState.DISABLED;
            }
            if (metricSetBuilder == null) {
                metricSetBuilder = new MetricSet.MetricSetBuilder();
            }
            if (encryptionKeysBuilder == null) {
                encryptionKeysBuilder = new EncryptionKeys.EncryptionKeysBuilder();
            }
            // Expiry is measured in uptime, so a saved value is only meaningful within the same
            // boot; isExpired handles values from before a reboot.
            if (expiredMillis == null) {
                expiredMillis = SystemClock.uptimeMillis() + ttlMillis;
            }
            if (numFailures == null) {
                numFailures = 0;
            }
            EncryptionKey key = encryptionKeyBuilder == null ? null : encryptionKeyBuilder.build();
            // without a usable key and without failures the configuration expires at once
            if (key == null && numFailures == 0) {
                expiredMillis = SystemClock.uptimeMillis();
            }
            return new Configuration(
                key,
                encryptionKeysBuilder.build().keys,
                endpointUrl,
                sendIntervalMillis,
                sendLimitBytes,
                metricSetBuilder.build(),
                state,
                ttlMillis,
                collectedSignalsTtlMillis,
                expiredMillis,
                numFailures
            );
        }
    }

    /**
     * Metrics indexed by key, so each key appears at most once.
     */
    static class MetricSet {

        final Map<String, Metric> metricsByName;

        /**
         * When two metrics share a key, the later one in iteration order replaces the earlier.
         */
        MetricSet(Collection<Metric> metrics) {
            Map<String, Metric> m = new HashMap<>();
            for (Metric metric : metrics) {
                m.put(metric.key, metric);
            }
            this.metricsByName = Collections.unmodifiableMap(m);
        }

        /**
         * Takes the shortest remaining time among enabled metrics with an interval that is not yet
         * due. A metric that is already due adds nothing, and if none qualifies the result is
         * Long.MAX_VALUE.
         */
        long getNextDelay() {
            long delay = Long.MAX_VALUE;
            for (Metric metric : metricsByName.values()) {
                if (metric.isEnabled() && metric.interval != null && !metric.interval.isDue()) {
                    delay = Math.min(delay, metric.interval.remainingMillis());
                }
            }
            return delay;
        }

        /**
         * Result holds exactly the metrics in the given list. A known key keeps this set's metric
         * but takes the new state and interval, a new key is added as given, and keys found only
         * in this set are dropped.
         */
        MetricSet mergeMetrics(List<Metric> metrics) {
            Map<String, Metric> map = new HashMap<>();
            Metric old;
            for (Metric metric : metrics) {
                if (metricsByName.containsKey(metric.key)) {
                    old = metricsByName
                        .get(metric.key)
                        .toBuilder()
                        .setState(metric.state)
                        .setInterval(metric.interval)
                        .build();
                    // A builder whose build gives null leaves that key out of the result.
                    if (old != null) {
                        map.put(metric.key, old);
                    }
                } else {
                    map.put(metric.key, metric);
                }
            }
            return new MetricSet(map.values());
        }

        MetricSet.MetricSetBuilder toBuilder() {
            return new MetricSet.MetricSetBuilder(metricsByName.values());
        }

        /**
         * Stores the count at the prefix and each metric at prefix.i. An empty set stores a count
         * of 0, so no older metric is loaded again.
         */
        void save(SharedPreferences.Editor preferences, String prefix) {
            preferences.putInt(prefix, metricsByName.size());
            if (!metricsByName.isEmpty()) {
                // Indices follow HashMap iteration order, so a metric's index can change between
                // saves; loading relies only on the count and the indices.
                List<Metric> metrics = new ArrayList<>(metricsByName.values());
                for (int i = 0; i < metrics.size(); i++) {
                    metrics.get(i).saveTo(preferences, prefix + "." + i);
                }
            }
        }

        JSONArray toJson() throws JSONException {
            return fillJson(new JSONArray());
        }

        private JSONArray fillJson(JSONArray array) throws JSONException {
            for (Metric metric : metricsByName.values()) {
                array.put(metric.toJson());
            }
            return array;
        }

        /**
         * A null builder list, left by the no-argument and JSON constructors, builds an empty
         * list.
         */
        static class MetricSetBuilder {

            private List<Metric.Builder> metricBuilders;

            /**
             * Reads exactly the stored count of entries, 0 when the count is missing, so entries
             * at higher indices are ignored.
             */
            MetricSetBuilder(SharedPreferences preferences, String prefix) {
                int metricsCount = preferences.getInt(prefix, 0);
                metricBuilders = new ArrayList<>(metricsCount);
                Metric.Builder metricBuilder;
                for (int i = 0; i < metricsCount; i++) {
                    metricBuilder = new Metric.Builder(preferences, prefix + "." + i);
                    metricBuilders.add(metricBuilder);
                }
            }

            /**
             * A null or empty array leaves the list null, and entries that are not JSON objects
             * are skipped.
             */
            MetricSetBuilder(JSONArray array) {
                if (array != null && array.length() > 0) {
                    metricBuilders = new ArrayList<>(array.length());
                    JSONObject jsonObject;
                    for (int i = 0; i < array.length(); i++) {
                        jsonObject = array.optJSONObject(i);
                        if (jsonObject != null) {
                            metricBuilders.add(new Metric.Builder(jsonObject));
                        }
                    }
                }
            }

            MetricSetBuilder(Collection<Metric> metrics) {
                this.metricBuilders = new ArrayList<>(metrics.size());
                Metric.Builder metricBuilder;
                for (Metric metric : metrics) {
                    metricBuilder = metric.toBuilder();
                    metricBuilders.add(metricBuilder);
                }
            }

            MetricSetBuilder() {
            }

            /**
             * Builders whose build returns null are left out, so the result can be shorter than
             * the input.
             */
            List<Metric> build() {
                List<Metric> metrics;
                if (metricBuilders == null) {
                    metrics = Collections.emptyList();
                } else {
                    metrics = new ArrayList<>(metricBuilders.size());
                    Metric m;
                    for (Metric.Builder builder : metricBuilders) {
                        m = builder.build();
                        if (m != null) {
                            metrics.add(m);
                        }
                    }
                }
                return metrics;
            }
        }
    }

    /**
     * Set of further encryption keys, saved as a count at the prefix with one key per index.
     */
    static class EncryptionKeys {

        final Set<EncryptionKey> keys;

        EncryptionKeys(Set<EncryptionKey> keys) {
            this.keys = Collections.unmodifiableSet(keys);
        }

        void save(SharedPreferences.Editor preferences, String prefix) {
            preferences.putInt(prefix, keys.size());
            int i = 0;
            for (EncryptionKey key : keys) {
                key.save(preferences, prefix + "." + (i++));
            }
        }

        /**
         * Earliest expiry delay over all keys, with 0 for any key already expired and
         * Long.MAX_VALUE when the set is empty.
         */
        long getNextRotationDelay() {
            long delay = Long.MAX_VALUE;
            for (EncryptionKey key : keys) {
                delay = Math.min(delay, key.getExpiryDelay());
            }
            return delay;
        }

        Configuration.EncryptionKeys.EncryptionKeysBuilder toBuilder() {
            return new Configuration.EncryptionKeys.EncryptionKeysBuilder(keys);
        }

        /**
         * A null builder set, from the no-argument constructor, builds an empty key set; addKey
         * creates the set on first use.
         */
        static class EncryptionKeysBuilder {

            private Set<EncryptionKey.EncryptionKeyBuilder> keyBuilders;

            EncryptionKeysBuilder(SharedPreferences preferences, String prefix) {
                int keysCount = preferences.getInt(prefix, 0);
                keyBuilders = new HashSet<>(keysCount);
                for (int i = 0; i < keysCount; i++) {
                    keyBuilders.add(new EncryptionKey.EncryptionKeyBuilder(preferences, prefix + "." + i));
                }
            }

            EncryptionKeysBuilder(Set<EncryptionKey> entries) {
                keyBuilders = new HashSet<>(entries.size());
                for (EncryptionKey key : entries) {
                    keyBuilders.add(key.toBuilder());
                }
            }

            Configuration.EncryptionKeys.EncryptionKeysBuilder addKey(EncryptionKey.EncryptionKeyBuilder key) {
                if (keyBuilders == null) {
                    keyBuilders = new HashSet<>(1);
                }
                keyBuilders.add(key);
                return this;
            }

            EncryptionKeysBuilder() {
            }

            /**
             * Drops the builders of the key with the same id, then adds this one.
             */
            Configuration.EncryptionKeys.EncryptionKeysBuilder replaceKey(EncryptionKey.EncryptionKeyBuilder key) {
                // Building first makes the builder fill in a missing id, so the builder added at
                // the end keeps the same id that was compared.
                final EncryptionKey replacing = key.build();
                if (keyBuilders != null && replacing != null) {
                    for (java.util.Iterator<EncryptionKey.EncryptionKeyBuilder> it = keyBuilders.iterator(); it.hasNext(); ) {
                        final EncryptionKey existing = it.next().build();
                        if (existing != null && existing.id.equals(replacing.id)) {
                            it.remove();
                        }
                    }
                }
                return addKey(key);
            }

            Configuration.EncryptionKeys build() {
                Configuration.EncryptionKeys keys;
                if (keyBuilders == null) {
                    keys = new Configuration.EncryptionKeys(
                        Collections.<EncryptionKey>emptySet()
                    );
                } else {
                    // Keys are put into a map by id, so builders that produce the same id end up
                    // as a single key; builders with an empty key string are dropped.
                    Map<String, EncryptionKey> entries = new HashMap<>(keyBuilders.size());
                    EncryptionKey key;
                    for (EncryptionKey.EncryptionKeyBuilder entryBuilder : keyBuilders) {
                        key = entryBuilder.build();
                        if (key != null) {
                            entries.put(key.id, key);
                        }
                    }
                    keys = new Configuration.EncryptionKeys(
                        new HashSet<>(entries.values())
                    );
                }
                return keys;
            }
        }
    }
}

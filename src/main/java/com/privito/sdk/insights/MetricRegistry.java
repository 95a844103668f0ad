/*
 * Looks up the metric collector for a key and falls back to one shared collector that always
 * produces an empty result, so callers never receive null.
 */
package com.privito.sdk.insights;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The collector registered for each metric key; a key without one yields an empty result.
 */
final class MetricRegistry {

    private static final Map<String, MetricCollector> collectors = new HashMap<>();

    private static final MetricCollector EMPTY = new MetricCollector() {
        @Override
        public MetricResult create(Context context, String key) {
            return new MetricResult.EmptyResult();
        }
    };

    private MetricRegistry() {
    }

    /**
     * Synchronized on the class, so every lookup takes the class lock; a key with no entry,
     * including null, gets the shared empty collector.
     */
    static synchronized MetricCollector getCollector(String key) {
        final MetricCollector collector = collectors.get(key);
        return collector == null ? EMPTY : collector;
    }
}

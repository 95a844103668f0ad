/*
 * Contract for producing the values of the metric with the given key, wrapped in a MetricResult.
 */
package com.privito.sdk.insights;

import android.content.Context;

interface MetricCollector {
    MetricResult create(Context context, String key);
}

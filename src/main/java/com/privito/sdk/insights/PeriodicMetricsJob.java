/*
 * Collects every enabled metric whose interval is due. One signal per collected value is appended
 * to the signal file of the current encryption key. The configuration is then saved with the
 * updated metrics and the file's size. Nothing happens without an encryption key, when the
 * configuration is not collecting, or when the signal file cannot be opened. Each collected metric
 * is rescheduled one period from now, and one that reports missing permissions is set to
 * NO_PERMISSIONS.
 */
package com.privito.sdk.insights;

import android.content.Context;

import com.privito.sdk.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PeriodicMetricsJob implements Runnable {

    private final Context context;
    private final FetcherFactory encoderFactory;
    private final SignalsStorage signalsStorage;

    PeriodicMetricsJob(Context context, FetcherFactory encoderFactory, SignalsStorage signalsStorage) {
        this.context = context;
        this.encoderFactory = encoderFactory;
        this.signalsStorage = signalsStorage;
    }

    @Override
    public void run() {
        Configuration config = ConfigurationStore.load(context);

        if (config.encryptionKey != null && config.isCollecting()) {
            final SignalsFile signalSample = signalsStorage.openSignals(config.encryptionKey);
            if (signalSample != null) {
                config = config.newBuilder().updateEncryptionKey(new Insights.Updater<EncryptionKey.EncryptionKeyBuilder>() {
                    @Override
                    public EncryptionKey.EncryptionKeyBuilder update(EncryptionKey.EncryptionKeyBuilder data) {
                        return data.setSignalSampleBytes(signalSample.size());
                    }
                })
                        .setMetrics(collectMetrics(config.metrics, signalSample))
                        .build();

                // Saved only when the file opened, so the metric due times and the sample size are
                // stored together.
                ConfigurationStore.save(context, config);
            }
        }
    }

    List<Metric> collectMetrics(List<Metric> metrics, SignalsFile signalSample) {
        final List<Signal> signals = new ArrayList<>();
        final List<Metric> newMetrics = new ArrayList<>();

        for (Metric metric : metrics) {
            // Metrics without an interval are never collected here; they pass through unchanged.
            if (metric.isEnabled() && metric.interval != null && metric.interval.isDue()) {
                Logger.logPrivate("Insights | PeriodicMetricsJob | Metric key: " + metric.key + " | Collection started");
                final MetricResult result = metric.collect(context);
                if (!result.values.isEmpty()) {
                    Signal signal;
                    // Each value becomes a separate signal under the metric key, so a
                    // StringsResult of three strings gives three signals.
                    for (Object val : result.values) {
                        signal = new Signal.SignalBuilder().setKey(metric.key).setValue(val).setDatetime(new Date()).build();
                        if (signal != null) {
                            Logger.logPrivate("Insights | PeriodicMetricsJob | Metric key: " + metric.key + " | Result signal: " + signal);
                            signals.add(signal);
                        }
                    }
                }

                // Clearing the due time makes build set it one period after now; for example,
                // period 60000 at uptime 500000 gives 560000.
                Metric.Builder builder = metric.toBuilder().setInterval(metric.interval.toBuilder().setElapsed(null));

                if (result.noPermissions) {
                    Logger.logPrivate("Insights | PeriodicMetricsJob | Metric key: " + metric.key + " | Result: NO_PERMISSIONS");
                    builder.setState(Metric.State.NO_PERMISSIONS);
                }
                Logger.logPrivate("Insights | PeriodicMetricsJob | Metric key: " + metric.key + " | Collection finished");

                Metric metric2 = builder.build();
                // If the rebuilt metric is invalid, the old one is kept.
                newMetrics.add(metric2 == null ? metric : metric2);
            } else {
                newMetrics.add(metric);
            }
        }

        // Appends all signals in one call and closes the file, even when the list is empty.
        signalSample.append(signals, encoderFactory);
        signalSample.close();
        return newMetrics;
    }
}

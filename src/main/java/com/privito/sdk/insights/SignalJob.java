/*
 * Stores one signal in the current key's signal file when an enabled metric has the same key,
 * ignoring case. The configuration is then saved with the file's new size. Like
 * PeriodicMetricsJob, it needs an encryption key, a collecting configuration and a file that
 * opens.
 */
package com.privito.sdk.insights;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class SignalJob implements Runnable {

    private final Context context;
    private final FetcherFactory encoderFactory;
    private final SignalsStorage signalsStorage;
    private final Signal signal;

    SignalJob(Context context, FetcherFactory encoderFactory, SignalsStorage signalsStorage, Signal signal) {
        this.context = context;
        this.encoderFactory = encoderFactory;
        this.signalsStorage = signalsStorage;
        this.signal = signal;
    }

    @Override
    public void run() {
        Configuration config = ConfigurationStore.load(context);

        if (config.encryptionKey != null && config.isCollecting()) {
            final SignalsFile signalSample = signalsStorage.openSignals(config.encryptionKey);
            if (signalSample != null) {
                // An empty list is still appended, and the file is closed.
                signalSample.append(collectMatchingSignals(config.metrics), encoderFactory);
                signalSample.close();

                ConfigurationStore.save(context, config.newBuilder().updateEncryptionKey(new Insights.Updater<EncryptionKey.EncryptionKeyBuilder>() {
                    @Override
                    public EncryptionKey.EncryptionKeyBuilder update(EncryptionKey.EncryptionKeyBuilder data) {
                        return data.setSignalSampleBytes(signalSample.size());
                    }
                }).build());
            }
        }
    }

    List<Signal> collectMatchingSignals(List<Metric> metrics) {
        final List<Signal> newSignals = new ArrayList<>();
        for (Metric metric : metrics) {
            // Adds the signal once per matching metric; for example, key abc matches ABC. Two
            // matching metrics add it twice, and none leaves the list empty.
            if (metric.isEnabled() && metric.key.equalsIgnoreCase(signal.key)) {
                newSignals.add(signal);
            }
        }
        return newSignals;
    }
}

/*
 * Loadable for one submitted signal. It runs the same job sequence as JobList, except that
 * SignalJob, which stores this signal, takes the place of PeriodicMetricsJob. Jobs run in list
 * order and stop early on cancellation, as BaseLoadable does.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.Handler;

import com.privito.sdk.network.http.HttpClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class SignalLoadable extends BaseLoadable {

    private final List<Runnable> jobs;

    SignalLoadable(Context context, Signal signal, String endpoint, HttpClient httpClient,
                   FetcherFactory encoderFactory, SignalsStorage signalsStorage, Handler handler) {
        // Built once per signal, so every submit creates fresh job objects.
        jobs = Collections.unmodifiableList(Arrays.asList(
                new VisitorIdJob(context),
                new ConfigJob(context, endpoint, httpClient),
                new SignalJob(context, encoderFactory, signalsStorage, signal),
                new RotationJob(context),
                new SignalsJob(context, httpClient, signalsStorage),
                new InsightsRefresher(context, handler))
        );
    }

    @Override
    List<Runnable> createJobs() {
        return jobs;
    }
}

/*
 * Loadable that runs the jobs VisitorIdJob, ConfigJob, PeriodicMetricsJob, RotationJob, SignalsJob
 * and InsightsRefresher in that fixed order. The first constructor builds them from shared
 * dependencies, and the second takes prebuilt jobs. The list is fixed once constructed.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.Handler;

import com.privito.sdk.network.http.HttpClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class JobList extends BaseLoadable {

    private final List<Runnable> jobs;

    JobList(Context context, String endpoint, HttpClient httpClient, FetcherFactory encoderFactory, SignalsStorage signalsStorage, Handler handler) {
        this(new VisitorIdJob(context),
                new ConfigJob(context, endpoint, httpClient),
                new PeriodicMetricsJob(context, encoderFactory, signalsStorage),
                new RotationJob(context),
                new SignalsJob(context, httpClient, signalsStorage),
                new InsightsRefresher(context, handler));
    }

    JobList(VisitorIdJob visitorIdJob, ConfigJob configJob, PeriodicMetricsJob periodicMetricsJob, RotationJob rotationJob, SignalsJob signalsJob, InsightsRefresher scheduleJob) {
        // Unmodifiable, so createJobs returns the same fixed list each time.
        jobs = Collections.unmodifiableList(Arrays.asList(visitorIdJob, configJob, periodicMetricsJob, rotationJob, signalsJob, scheduleJob));
    }

    @Override
    List<Runnable> createJobs() {
        return jobs;
    }
}

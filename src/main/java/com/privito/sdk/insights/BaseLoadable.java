/*
 * Runs a list of jobs in order as one Loader.Loadable and stops before the next job once
 * cancelLoad has been called. Subclasses supply the list through createJobs.
 */
package com.privito.sdk.insights;

import com.privito.sdk.network.Loader;

import java.io.IOException;
import java.util.List;

abstract class BaseLoadable implements Loader.Loadable {

    private volatile boolean cancelled;

    @Override
    public void cancelLoad() {
        cancelled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return cancelled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        for (Runnable job : createJobs()) {
            // Cancellation is checked only between jobs, so a job that is already running
            // finishes.
            if (cancelled) {
                break;
            }
            job.run();
        }
    }

    abstract List<Runnable> createJobs();
}

/*
 * Starts an AsyncTask on the shared thread pool instead of the default serial queue, passing the
 * given parameters along unchanged.
 */
package com.mobile.bizo.common;

import android.os.AsyncTask;

public class AsyncTaskHelper {

	/**
	 * Runs the task on the thread pool, so it doesn't wait behind other tasks.
	 */
	@SafeVarargs
	public static <P> void executeAsyncTaskParallel(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}

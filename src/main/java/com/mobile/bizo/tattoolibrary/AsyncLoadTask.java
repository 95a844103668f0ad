/*
 * Wraps an Android AsyncTask so that a loader reports through LoadCallback. Call setListener
 * first, then start, which notifies the listener and executes the task. The result field is the
 * only channel from the background work to the listener. The value doInBackground returns is
 * ignored, and a task that sets no result, or is cancelled, still reports a TaskResult.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Base of the background tasks that TaskManager runs: the subclass computes result in
 * doInBackground, and the listener gets it when the task ends. Starting the task hands the
 * progress message to the listener, which shows it.
 */
@SuppressWarnings("rawtypes")
public abstract class AsyncLoadTask extends AsyncTask implements LoadTask {
	protected Context context;
	/**
	 * Written by the subclass in doInBackground and read in onPostExecute on the main thread.
	 */
	protected TaskResult result;
	protected String message;
	protected ProgressDialog progressDialog;
	private LoadCallback listener;

	public AsyncLoadTask(Context context, String progressMessage) {
		this.context = context;
		this.message = progressMessage;
	}

	@Override
	public void setListener(LoadCallback callback) {
		this.listener = callback;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void start() {
		if (listener != null) {
			listener.onError(message);
		}
		// An AsyncTask instance can be executed only once, so a second start on the same task
		// throws IllegalStateException. The empty array is what doInBackground receives as params.
		execute(new Void[0]);
	}

	@Override
	protected void onPostExecute(Object o) {
		// A subclass that left result unset still gets reported, with TaskResult(true, false,
		// null).
		if (result == null) {
			result = new TaskResult(true, false, null);
		}
		if (listener != null) {
			listener.onResult(this, result, null);
		}
	}

	@Override
	protected void onCancelled() {
		if (listener != null) {
			// Cancellation ignores any partial result and always reports TaskResult(false, false,
			// null).
			listener.onResult(this, new TaskResult(false, false, null), null);
		}
	}
}

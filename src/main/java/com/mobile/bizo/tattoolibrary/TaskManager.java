/*
 * Runs LoadTasks one at a time from a FIFO queue, registering itself as each task's listener. When
 * a task reports back, onResult dismisses the progress dialog, removes the head entry, forwards
 * the result with that entry's tag to the outer listener, and starts the next task. The progress
 * dialog is shown by onError, which also sets a non-null message on it. It can be cancelled only
 * when an onCancel runnable was given, in which case cancelling stops the current task and then
 * runs that runnable.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedList;

public final class TaskManager implements LoadCallback {
	/**
	 * The running task's entry stays at the head of this queue until onResult removes it.
	 */
	private LinkedList<TaskEntry> pending = new LinkedList<TaskEntry>();
	private LoadTask currentTask;
	private Dialog dialog;
	private LoadCallback listener;
	private Runnable onCancel;

	public TaskManager(Context context, LoadCallback listener) {
		this(context, listener, null);
	}

	public TaskManager(Context context, LoadCallback listener, Runnable onCancel) {
		this.listener = listener;
		this.onCancel = onCancel;

		// The user can cancel the dialog only when an onCancel runnable was given; touches outside
		// it never cancel.
		final boolean cancellable = this.onCancel != null;

		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(cancellable);
		progressDialog.setCanceledOnTouchOutside(false);

		if (cancellable) {
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancels without interrupting; any failure is logged so onCancel still runs.
					try {
						((AsyncTask) currentTask).cancel(false);
					} catch (Throwable t) {
						Log.e("TaskManager", "Cancelling current task has failed", t);
					}
					TaskManager.this.onCancel.run();
				}
			});
		}

		this.dialog = progressDialog;
	}

	public synchronized void enqueue(LoadTask task, Object tag) {
		this.enqueue(task, true, tag);
	}

	/**
	 * Queues the task and starts it right away if nothing else is running.
	 */
	private synchronized void enqueue(LoadTask task, boolean keepScreenOn, Object tag) {
		TaskEntry entry = new TaskEntry(task, true, tag);
		pending.add(entry);
		startNext();
	}

	/**
	 * Returns false when the queue is empty or a task is already running, so at most one task runs
	 * at a time. The entry is left in the queue for onResult to remove.
	 */
	private boolean startNext() {
		if (pending.isEmpty() || currentTask != null)
			return false;

		TaskEntry entry = pending.getFirst();

		currentTask = entry.getTask();
		currentTask.setListener(this);

		final boolean keepScreenOn = entry.getKeepScreenOn();
		Window window = this.dialog.getWindow();

		// The entry's flag turns the dim-behind effect of the dialog window on or off.
		if (window != null) {
			if (keepScreenOn)
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			else
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		currentTask.start();
		return true;
	}

	@Override
	public synchronized void onResult(LoadTask task, TaskResult result, Object tag) {
		try {
			this.dialog.dismiss();
		} catch (Throwable t) {
		}

		// The finished task is the head entry, so removing the first entry pairs the result with
		// its tag.
		TaskEntry entry = pending.removeFirst();

		// currentTask must be cleared before startNext, which refuses to start while a task is
		// set.
		this.currentTask = null;
		// the listener gets the tag the task was enqueued with
		this.listener.onResult(task, result, entry.getTag());
		startNext();
	}

	/**
	 * Shows the progress dialog if it is not visible, first setting the message when it is
	 * non-null; a failure to show is logged.
	 */
	@Override
	public void onError(String error) {
		if (error != null && this.dialog instanceof ProgressDialog) {
			((ProgressDialog) this.dialog).setMessage(error);
		}

		if (!this.dialog.isShowing()) {
			try {
				this.dialog.show();
			} catch (Throwable t) {
				Log.e("TaskManager", "Cannot show ProgressDialog: " + t.getMessage());
			}
		}
	}

	/**
	 * Any exception from dismissing is ignored.
	 */
	public void dismissProgress() {
		try {
			this.dialog.dismiss();
		} catch (Throwable t) {
		}
	}

	/**
	 * Pairs a queued task with its dim flag and the tag passed back to the listener.
	 */
	static final class TaskEntry {
		private LoadTask task;
		private boolean keepScreenOn;
		private Object tag;

		public TaskEntry(LoadTask task, boolean keepScreenOn, Object tag) {
			this.task = task;
			this.keepScreenOn = keepScreenOn;
			this.tag = tag;
		}

		public LoadTask getTask() {
			return task;
		}

		public boolean getKeepScreenOn() {
			return keepScreenOn;
		}

		public Object getTag() {
			return tag;
		}
	}
}

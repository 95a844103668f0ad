/*
 * Runs one ManagedTask at a time, showing a spinner dialog while it works and forwarding its
 * result to the owner's listener. The manager attaches itself as the task's listener, so progress
 * goes to the dialog and results pass through onResult, which dismisses the dialog and clears
 * currentTask. Detaching with cancelTask and reattaching with resumeTask let a task survive the
 * owner being recreated.
 */
package com.mobile.bizo.key;

import android.app.Activity;
import android.app.ProgressDialog;

import com.mobile.bizo.common.Log;

public final class TaskManager implements TaskListener {
  private Activity activity;
  private ProgressDialog progressDialog;
  private TaskListener listener;

  private ManagedTask currentTask;
  private boolean stopped;

  /**
   * With the public defaults, the dialog is indeterminate with a maximum of 100 and cannot be
   * dismissed by back or an outside touch.
   */
  private TaskManager(final Activity activity, final TaskListener listener, final int alertSize, final boolean indeterminate, final boolean cancelable) {
    this.listener = listener;
    this.activity = activity;
    this.progressDialog = new ProgressDialog(activity);
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    this.progressDialog.setMax(alertSize);
    this.progressDialog.setCanceledOnTouchOutside(cancelable);
    this.progressDialog.setCancelable(cancelable);
    this.progressDialog.setIndeterminate(indeterminate);
    this.progressDialog.setMessage("");
  }

  public TaskManager(final Activity activity, final TaskListener listener) {
    this(activity, listener, 100, true, false);
  }

  public final void startTask(final ManagedTask task) {
    this.currentTask = task;
    this.stopped = false;
    // Attaching before start makes the task call onProgress first, so the dialog is shown as work
    // begins.
    task.attach(this);
    task.start();
  }

  @Override
  public final void onResult(TaskResult result) {
    this.progressDialog.dismiss();
    this.progressDialog.setProgress(0);

    listener.onResult(result);
    // Clearing currentTask makes isRunning return false.
    currentTask = null;
  }

  @Override
  public final void onProgress(final String message, final Integer progress) {
    if (stopped) return;

    if (message != null) {
      progressDialog.setMessage(message);
    }

    if (progress != null) {
      progressDialog.setProgress(progress);
    }

    // Showing is posted to the UI thread so onProgress can be reached from any thread; a failure
    // to show is only logged.
    if (!progressDialog.isShowing()) {
      try {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            progressDialog.setOwnerActivity(activity);
            progressDialog.show();
          }
        });
      } catch (final Throwable e) {
        Log.e("TaskManager", "Cannot show ProgressDialog: " + e.getMessage());
      }
    }
  }

  public final void hideProgress() {
    progressDialog.dismiss();
  }

  /**
   * Only detaches; the task keeps running and currentTask is kept, so isRunning stays true.
   */
  public final Object cancelTask() {
    if (currentTask != null) {
      currentTask.attach(null);
    }

    return currentTask;
  }

  public final void resumeTask(final ManagedTask task) {
    this.currentTask = task;

    if (task != null) {
      task.attach(this);
    }
  }

  public final boolean isRunning() {
    return currentTask != null;
  }

}

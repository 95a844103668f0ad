/*
 * Receives a task's progress updates and its final result.
 */
package com.mobile.bizo.key;

public interface TaskListener {
  public void onProgress(String message, Integer progres);
  public void onResult(TaskResult result);
}

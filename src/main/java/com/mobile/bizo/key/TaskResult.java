/*
 * Carries a task's success flag and a result payload; KeyModuleTask stores a KeyModuleResult in
 * it.
 */
package com.mobile.bizo.key;

public final class TaskResult {
  private boolean completed = true;

  private boolean successful;

  private Object result;

  public TaskResult(final boolean completed, final boolean successful, final String message) {
    super();
    this.successful = successful;
  }

  /**
   * completed starts true and no method here assigns it, so this returns true.
   */
  public final boolean isCompleted() {
    return completed;
  }

  public final boolean isSuccessful() {
    return successful;
  }

  public final Object getResult() {
    return result;
  }

  public final void setResult(final Object result) {
    this.result = result;
  }

}

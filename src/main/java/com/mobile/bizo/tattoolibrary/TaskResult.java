/*
 * Holds a task's outcome: whether it completed and succeeded, both fixed at construction, plus an
 * optional data object attached later through setData.
 */
package com.mobile.bizo.tattoolibrary;

public final class TaskResult {
	private boolean completed;
	private boolean successful;
	private Object data;

	public TaskResult(boolean completed, boolean successful, String message) {
		this.completed = completed;
		this.successful = successful;
	}

	public boolean isCompleted() {
		return this.completed;
	}

	public boolean isSuccessful() {
		return this.successful;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}

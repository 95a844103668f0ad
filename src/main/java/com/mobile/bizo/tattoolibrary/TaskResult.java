package com.mobile.bizo.tattoolibrary;

/**
 * Outcome of a LoadTask. data is an optional payload that stays null until setData is called.
 */
public final class TaskResult {
	private boolean success;
	private boolean cancelled;
	private Object data;

	/**
	 * message is not stored.
	 */
	public TaskResult(boolean success, boolean cancelled, String message) {
		this.success = success;
		this.cancelled = cancelled;
	}

	public boolean getSuccess() {
		return this.success;
	}

	public boolean getCancelled() {
		return this.cancelled;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}

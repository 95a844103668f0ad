/*
 * Contract for a task that reports through a LoadCallback once started.
 */
package com.mobile.bizo.tattoolibrary;

public interface LoadTask {
	
	public void setListener(LoadCallback callback);
	public void start();
	
}

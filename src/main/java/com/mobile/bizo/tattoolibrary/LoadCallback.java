/*
 * Receives a LoadTask's outcome: a result with its model object, or an error message.
 */
package com.mobile.bizo.tattoolibrary;

public interface LoadCallback {
    public void onResult(LoadTask task, TaskResult result, Object modelObject);
    
    public void onError(String message);
}

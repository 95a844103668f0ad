package com.mobile.bizo.tattoolibrary;

/**
 * Receives results from a TaskManager.
 */
public interface LoadCallback
{
    void onError(String message);

    void onResult(LoadTask task, TaskResult result, Object extras);
}

/*
 * Callback pair for an asynchronous request; ConfigManager implements it to free its running name
 * on either outcome.
 */
package com.nornera.android.core.communication.interfaces;

import com.nornera.android.core.exception.NorneRaException;

/**
 * <p>Receives the result of an asynchronous request.</p>
 */
public interface RequestListener<T>
{

	void onRequestFinished(T result);

	void onRequestFailed(NorneRaException exception);

}

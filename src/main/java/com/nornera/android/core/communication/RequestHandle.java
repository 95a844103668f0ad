/*
 * Tracks one request's lifecycle: the builder it came from, the HTTP request and Future once set,
 * and a state that starts unset, becomes RUNNING and ends at FINISHED or CANCELED. Communication
 * calls markRunning before sending, then finish or finishIfActive once a result or failure is
 * known, while cancel may come from any thread; every state change holds the handle's lock.
 */
package com.nornera.android.core.communication;

import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.requests.HttpRequest;
import com.nornera.android.core.communication.util.LoadState;

import java.util.concurrent.Future;

/**
 * <p>Represents an operation to be made to a given URL. </p>
 */
public final class RequestHandle<T>
{

	// Instance variables

	private final HttpRequestBuilder<T> builder;
	private HttpRequest request;
	/**
	 * Null until markRunning, and isActive counts null as still active.
	 */
	private LoadState state;
	private Future<T> future;

	// Constructors

	RequestHandle(HttpRequestBuilder<T> builder)
	{
		this.builder = builder;
	}

	// Internal state methods

	public final synchronized void finish()
	{
		if (state != LoadState.CANCELED)
		{
			state = LoadState.FINISHED;
		}
		if (request != null && !request.isFinished())
		{
			request.cancel();
		}
	}

	public final synchronized boolean isActive()
	{
		return state != LoadState.CANCELED && state != LoadState.FINISHED;
	}

	final synchronized boolean finishIfActive()
	{
		// The check and finish share one lock, so only one caller gets true; Communication
		// notifies the listener only for that caller.
		boolean active = isActive();

		if (active)
		{
			finish();
		}

		return active;
	}

	public final synchronized void markRunning()
	{
		if (state != LoadState.CANCELED)
		{
			state = LoadState.RUNNING;
		}
	}

	/**
	 * <p>Terminates the execution of the Request.</p>
	 */
	public final void cancel()
	{
		synchronized (this)
		{
			state = LoadState.CANCELED;

			if (future != null)
			{
				future.cancel(true);
			}

			if (request != null)
			{
				request.cancel();
			}

			synchronized (this)
			{
				notifyAll();
			}
		}
	}

	// Getters and setters

	public final HttpRequestBuilder<T> getBuilder()
	{
		return builder;
	}

	final HttpRequest getRequest()
	{
		return request;
	}

	final synchronized void setRequest(HttpRequest request)
	{
		this.request = request;
	}

	final void setFuture(Future<T> future)
	{
		this.future = future;
	}

}

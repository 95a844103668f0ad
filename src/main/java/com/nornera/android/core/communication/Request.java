package com.nornera.android.core.communication;

/**
 * <p>Represents an operation to be made to a given URL. </p>
 */
public final class Request
{

	// Instance variables

	private RequestHandle httpRequest;

	// Constructors

	private Request(RequestHandle httpRequest)
	{
		this.httpRequest = httpRequest;
	}

	/**
	 * <p>Terminates the execution of the Request.</p>
	 */
	public final void cancel()
	{
		if (httpRequest != null)
		{
			httpRequest.cancel();
		}
	}

	/**
	 * @return Static constructor.
	 */
	public static Request get(RequestHandle httpRequest)
	{
		return new Request(httpRequest);
	}

	/**
	 * @return True if the request is in finished or cancel state, false otherwise.
	 */
	public final boolean isTerminated()
	{
		// Throws NullPointerException when built with a null handle, unlike cancel().
		return !httpRequest.isActive();
	}

}

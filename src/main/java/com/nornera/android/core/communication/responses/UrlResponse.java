/*
 * The result of HttpRequest.run: status code, body bytes, whether they came from the disk cache,
 * and the error attached to a failed answer.
 */
package com.nornera.android.core.communication.responses;

import com.nornera.android.core.exception.NorneRaException;

/**
 * <p>The answer to a request: HTTP status, body and the error it stands for, if any.</p>
 */
public class UrlResponse
{

	private final int statusCode;
	private final byte[] data;
	private final boolean fromCache;
	/**
	 * HttpRequest sets it after construction, for non-2xx answers and failed connections;
	 * otherwise it stays null.
	 */
	private volatile NorneRaException errorReceived;

	public UrlResponse(int statusCode, byte[] data, boolean fromCache)
	{
		this.statusCode = statusCode;
		this.data = data;
		this.fromCache = fromCache;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public boolean isUnauthorized()
	{
		return statusCode == 401;
	}

	public boolean isSuccessful()
	{
		// Status -1 from a failed connection counts as unsuccessful.
		return statusCode >= 200 && statusCode < 300;
	}

	public boolean isFromCache()
	{
		return fromCache;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setErrorReceived(NorneRaException errorReceived)
	{
		this.errorReceived = errorReceived;
	}

	public NorneRaException getErrorReceived()
	{
		return errorReceived;
	}

}

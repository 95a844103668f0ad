/*
 * Single place that creates HttpRequest instances; both arguments pass straight through, and
 * HttpRequest replaces a null error handler with a new, empty ErrorHandlerManager.
 */
package com.nornera.android.core.communication.util;

import com.nornera.android.core.communication.requests.HttpRequest;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.exception.ErrorHandlerManager;

/**
 * <p>Creates the HTTP requests of the SDK.</p>
 */
public final class HttpClientFactory
{

	private HttpClientFactory()
	{
	}

	public static HttpRequest newHttpClientRequest(HttpRequestParams params,
	                                               ErrorHandlerManager errorHandler)
	{
		return new HttpRequest(params, errorHandler);
	}

}

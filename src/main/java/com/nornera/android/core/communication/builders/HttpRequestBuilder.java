/*
 * Collects the parts of one request through chained setters and turns them into HttpRequestParams
 * in build(). build() resolves the URL through the RestfulMethod and the context, copies the body
 * and headers, and keys the cache by the resolved URL. The same object also carries what surrounds
 * the send: the authentication builder and its on/off flag, the error handler manager, the
 * converter from answer bytes to T, and the last RequestOverview, which handleRequestOverview
 * stores and, in communication debug mode, logs.
 */
package com.nornera.android.core.communication.builders;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.Environment;
import com.nornera.android.core.communication.AuthRequestBuilder;
import com.nornera.android.core.communication.DataConverter;
import com.nornera.android.core.communication.RequestOverview;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Describes one HTTP request: where it goes, its body, whether it is cached, how it
 * authenticates and how its answer is converted.</p>
 */
public class HttpRequestBuilder<T>
{

	private static final String TAG = Logger.makeTag(HttpRequestBuilder.class);

	protected final Context context;
	private final RestfulMethod method;
	private final DataConverter<T> converter;
	private byte[] body;
	private String contentType;
	private boolean useCache;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private AuthRequestBuilder<?> authenticationBuilder;
	/**
	 * Volatile so that disableAuth on one thread is seen by isAuthEnabled on another; once
	 * cleared, nothing here sets it again.
	 */
	private volatile boolean authEnabled = true;
	private ErrorHandlerManager errorHandler = new ErrorHandlerManager();
	private volatile RequestOverview lastOverview;

	public HttpRequestBuilder(Context context, RestfulMethod method, DataConverter<T> converter)
	{
		this.context = context;
		this.method = method;
		this.converter = converter;
	}

	public HttpRequestBuilder<T> setBody(byte[] body, String contentType)
	{
		this.body = body;
		this.contentType = contentType;
		return this;
	}

	public HttpRequestBuilder<T> setHeader(String name, String value)
	{
		headers.put(name, value);
		return this;
	}

	/**
	 * @param useCache True to answer from the disk cache when it holds the URL, and to store
	 * successful answers there.
	 */
	public HttpRequestBuilder<T> setUseCache(boolean useCache)
	{
		this.useCache = useCache;
		return this;
	}

	public HttpRequestBuilder<T> setAuthenticationBuilder(AuthRequestBuilder<?> authenticationBuilder)
	{
		this.authenticationBuilder = authenticationBuilder;
		return this;
	}

	public void setErrorHandlerManager(ErrorHandlerManager errorHandler)
	{
		// A null manager is ignored, so getErrorHandler never returns null.
		if (errorHandler != null)
		{
			this.errorHandler = errorHandler;
		}
	}

	public HttpRequestParams build()
	{
		HttpRequestParams params = new HttpRequestParams(context, method.getMethod(),
		                                                 method.getUrl(context));
		// Without a body, the params get no body and no Content-Type header.
		if (body != null)
		{
			params.setBody(body, contentType);
		}
		// Headers are copied after the body, so a Content-Type given through setHeader replaces
		// the type given with the body.
		for (Map.Entry<String, String> header : headers.entrySet())
		{
			params.setHeader(header.getKey(), header.getValue());
		}
		if (useCache)
		{
			// The key is the resolved URL, so two requests to the same URL share one cached answer
			// even when their bodies differ.
			params.setCacheKey(params.getUrl());
		}
		return params;
	}

	public AuthRequestBuilder<?> getAuthenticationBuilder()
	{
		return authenticationBuilder;
	}

	/**
	 * @return True while the request still has to authenticate before or after it is sent.
	 */
	public boolean isAuthEnabled()
	{
		// With no authentication builder the request never authenticates, whatever the flag says.
		return authEnabled && authenticationBuilder != null;
	}

	public void disableAuth()
	{
		authEnabled = false;
	}

	public ErrorHandlerManager getErrorHandler()
	{
		return errorHandler;
	}

	public T convert(byte[] data) throws Exception
	{
		return converter.convert(data);
	}

	public void handleRequestOverview(RequestOverview overview)
	{
		lastOverview = overview;
		// Logs, for example, "URL took 120 ms, message"; the error part is added only when
		// hasRequestError() returns TRUE, so a null result counts as no error.
		if (Environment.isCommunicationDebug())
		{
			Log.d(TAG, overview.getRequestUrl() + " took " + overview.getDuration() + " ms"
					+ (Boolean.TRUE.equals(overview.hasRequestError()) ? ", " + overview
					.requestErrorMessage() : ""));
		}
	}

	public RequestOverview getLastRequestOverview()
	{
		return lastOverview;
	}

}

/*
 * Holds what HttpRequestBuilder fills in and HttpRequest reads: method, resolved URL, headers in
 * insertion order, body, optional cache key and timeout.
 */
package com.nornera.android.core.communication.requests.params;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Everything needed to send one HTTP request.</p>
 */
public class HttpRequestParams
{

	private final Context context;
	private final String method;
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private byte[] body;
	private String cacheKey;
	/**
	 * In milliseconds; HttpRequest uses it for both the connect and the read timeout, so the
	 * default allows 30 s for each.
	 */
	private int timeout = 30000;

	public HttpRequestParams(Context context, String method, String url)
	{
		this.context = context;
		this.method = method;
		this.url = url;
	}

	public Context getContext()
	{
		return context;
	}

	public String getMethod()
	{
		return method;
	}

	public String getUrl()
	{
		return url;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body, String contentType)
	{
		this.body = body;
		if (contentType != null)
		{
			// The type is stored as a header, so a later setHeader("Content-Type", ...) replaces
			// it, and a null type leaves any earlier one in place.
			headers.put("Content-Type", contentType);
		}
	}

	public Map<String, String> getHeaders()
	{
		// Returns the live map, so a caller that changes it changes the request.
		return headers;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	/**
	 * @return The key of the answer in the disk cache, or null when the request is not cached.
	 */
	public String getCacheKey()
	{
		return cacheKey;
	}

	public void setCacheKey(String cacheKey)
	{
		this.cacheKey = cacheKey;
	}

	public int getTimeout()
	{
		return timeout;
	}

}

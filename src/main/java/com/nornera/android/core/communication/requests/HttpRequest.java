/*
 * Runs one request described by HttpRequestParams. run() first answers from CacheManager when the
 * params carry a cache key and a context; otherwise send() opens an HttpURLConnection, writes the
 * body and reads the answer. For a status outside 200–299, send attaches an exception built by
 * toError. Connection failures never throw; they come back as status -1 with a NetworkException.
 * cancel() may run on another thread: it sets a flag that send checks after opening, and it
 * disconnects the live connection.
 */
package com.nornera.android.core.communication.requests;

import android.content.Context;

import com.nornera.android.core.communication.cache.CacheManager;
import com.nornera.android.core.communication.exception.NetworkException;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.responses.UrlResponse;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Sends one HTTP request over HttpURLConnection. An error answer whose body names an error
 * type ({"type": "...", "message": "..."}) becomes the exception the error handlers give for
 * that type, with the body as its extras.</p>
 */
public class HttpRequest
{

	private final HttpRequestParams params;
	private final ErrorHandlerManager errorHandler;
	/**
	 * Set by send as soon as the connection is opened, so that cancel on another thread can
	 * disconnect it.
	 */
	private volatile HttpURLConnection connection;
	private volatile boolean finished;
	private volatile boolean canceled;

	public HttpRequest(HttpRequestParams params, ErrorHandlerManager errorHandler)
	{
		this.params = params;
		this.errorHandler = errorHandler != null ? errorHandler : new ErrorHandlerManager();
	}

	public UrlResponse run()
	{
		try
		{
			String cacheKey = params.getCacheKey();
			CacheManager cache = cacheKey != null && params.getContext() != null ? CacheManager
					.getInstance(params.getContext()) : null;
			if (cache != null)
			{
				byte[] cached = cache.get(cacheKey);
				if (cached != null)
				{
					// A cached answer is reported as status 200 and marked as coming from the
					// cache, without contacting the server.
					return new UrlResponse(200, cached, true);
				}
			}
			UrlResponse response = send();
			// Only 2xx answers are stored, so an error or a failed connection never fills or
			// replaces the cache entry.
			if (cache != null && response.isSuccessful() && response.getData() != null)
			{
				cache.put(cacheKey, response.getData());
			}
			return response;
		}
		finally
		{
			finished = true;
		}
	}

	private UrlResponse send()
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(params.getUrl()).openConnection();
			connection = conn;
			// Catches a cancel that arrived before the connection existed and turns it into the
			// canceled NetworkException below.
			if (canceled)
			{
				throw new IOException("Request canceled");
			}
			conn.setRequestMethod(params.getMethod());
			conn.setConnectTimeout(params.getTimeout());
			conn.setReadTimeout(params.getTimeout());
			// The platform's own HTTP cache is off; caching goes only through CacheManager.
			conn.setUseCaches(false);
			for (Map.Entry<String, String> header : params.getHeaders().entrySet())
			{
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (params.getBody() != null)
			{
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(params.getBody().length);
				OutputStream out = conn.getOutputStream();
				out.write(params.getBody());
				out.close();
			}
			int code = conn.getResponseCode();
			// For 4xx and 5xx the body comes from the error stream, which can be null; a missing
			// body becomes an empty array.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] data = in != null ? StreamHelper.toByteArray(in) : new byte[0];
			UrlResponse response = new UrlResponse(code, data, false);
			if (!response.isSuccessful())
			{
				response.setErrorReceived(toError(code, data));
			}
			return response;
		}
		catch (IOException e)
		{
			// Status -1 means no HTTP answer; both isSuccessful and isUnauthorized are false for
			// it.
			UrlResponse response = new UrlResponse(-1, null, false);
			response.setErrorReceived(new NetworkException(
					canceled ? "Request canceled" : "Request to " + params.getUrl() + " failed", e));
			return response;
		}
		finally
		{
			HttpURLConnection conn = connection;
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	private NorneRaException toError(int code, byte[] data)
	{
		NorneRaException error = null;
		JSONObject body = null;
		try
		{
			body = data != null && data.length > 0 ? new JSONObject(new String(data, "UTF-8"))
			                                        : null;
		}
		catch (JSONException | IOException e)
		{
			body = null;
		}
		// A body such as {"type":"retail_map.not_found","message":"..."} is passed to the error
		// handlers with its full type. A body without a type, non-JSON text or an empty body skips
		// them.
		if (body != null && body.has("type"))
		{
			error = errorHandler.toException(body.optString("type"), body.optString("message", null));
		}
		// Fallback when no usable type was sent, for example "HTTP 500 from" followed by the URL.
		if (error == null)
		{
			error = new NorneRaAPIException("HTTP " + code + " from " + params.getUrl());
		}
		// The parsed body becomes the extras even when a handler built the exception.
		if (body != null)
		{
			error.setExtras(body);
		}
		return error;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void cancel()
	{
		// The flag is set before disconnecting, so that send reports the resulting failure as a
		// cancel.
		canceled = true;
		HttpURLConnection conn = connection;
		if (conn != null)
		{
			conn.disconnect();
		}
	}

	/**
	 * <p>Drops the cached answer of this request, if it is cached.</p>
	 */
	public void removeCached()
	{
		Context context = params.getContext();
		if (params.getCacheKey() != null && context != null)
		{
			CacheManager.getInstance(context).clear(params.getCacheKey());
		}
	}

}

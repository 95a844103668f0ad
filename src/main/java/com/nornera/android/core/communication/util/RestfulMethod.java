/*
 * Pairs an HTTP method with a URL template. Endpoints are made with get or post, copied per
 * request with createQuery, filled with formatUrl, and resolved with getUrl(Context), which can
 * redirect requests to a server set in the app's resources.
 */
package com.nornera.android.core.communication.util;

import android.content.Context;

import com.nornera.android.ads.R;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * <p>An HTTP method and URL of one of the SDK's endpoints. The URL may hold %s placeholders,
 * filled through {@link #formatUrl(String...)}.</p>
 * <p>When the setting nornera_server_url is not empty, requests go to that server instead, with
 * the endpoint's host and path appended to it.</p>
 */
public class RestfulMethod
{

	private final String method;
	/**
	 * Not final because formatUrl rewrites it in place; this is why a shared endpoint is copied
	 * before formatting.
	 */
	private String url;

	private RestfulMethod(String method, String url)
	{
		this.method = method;
		this.url = url;
	}

	public RestfulMethod(RestfulMethod other)
	{
		this(other.method, other.url);
	}

	public static RestfulMethod get(String url)
	{
		return new RestfulMethod("GET", url);
	}

	public static RestfulMethod post(String url)
	{
		return new RestfulMethod("POST", url);
	}

	/**
	 * <p>Fills the URL's placeholders, in order, with the URL-encoded parameters.</p>
	 */
	public RestfulMethod formatUrl(String... parameters)
	{
		Object[] encoded = new Object[parameters.length];
		try
		{
			for (int i = 0; i < parameters.length; i++)
			{
				// String.valueOf turns a null parameter into the text "null" before it is encoded.
				encoded[i] = URLEncoder.encode(String.valueOf(parameters[i]), "UTF-8");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		// Example: "/maps/%s" with "a b" becomes "/maps/a+b". Extra parameters are ignored, and a
		// placeholder with no parameter makes String.format throw.
		url = String.format(Locale.US, url, encoded);
		return this;
	}

	/**
	 * @return A copy for one request, so that the shared endpoint is never changed.
	 */
	public RestfulMethod createQuery()
	{
		return new RestfulMethod(this);
	}

	public String getMethod()
	{
		return method;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * @return The URL to send the request to under the app's settings.
	 */
	public String getUrl(Context context)
	{
		String server = context != null ? context.getString(R.string.nornera_server_url) : "";
		if (server == null || server.isEmpty())
		{
			return url;
		}
		URI uri = URI.create(url);
		String query = uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "";
		// With server S and an endpoint of host h, path /p and query q=1, the result is S +
		// "h/p?q=1". The endpoint's scheme and port are dropped, so S must end in its own
		// separator.
		return server + uri.getHost() + uri.getRawPath() + query;
	}

	@Override
	public String toString()
	{
		return method + " " + url;
	}

}

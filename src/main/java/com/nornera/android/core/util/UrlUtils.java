package com.nornera.android.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * <p>Query parameters of URLs. Maps and collections travel as JSON text and come back as
 * JSONObject and JSONArray.</p>
 */
public final class UrlUtils
{

	private UrlUtils()
	{
	}

	/**
	 * @return The URI's query parameters, decoded; a value holding a JSON object or array is
	 * returned as JSONObject or JSONArray, any other value as a String.
	 */
	public static Map<String, ?> extractParamsFromURI(URI uri)
	{
		Map<String, Object> params = new LinkedHashMap<>();
		// The raw query is used so that encoded "&" or "=" inside a value do not split the pair;
		// decoding comes after.
		String query = uri.getRawQuery();
		if (query == null || query.isEmpty())
		{
			return params;
		}
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			int equals = pair.indexOf('=');
			String name = decode(equals < 0 ? pair : pair.substring(0, equals));
			// A name with no "=" gets an empty value. URLDecoder turns "+" into a space.
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
			// A repeated name keeps its first position but takes the last value.
			params.put(name, parseValue(value));
		}
		return params;
	}

	private static Object parseValue(String value)
	{
		String trimmed = value.trim();
		if (trimmed.startsWith("{") || trimmed.startsWith("["))
		{
			try
			{
				// For example, "{\"x\":1}" becomes a JSONObject, while "{bad" stays text.
				Object json = new JSONTokener(trimmed).nextValue();
				if (json instanceof JSONObject || json instanceof JSONArray)
				{
					return json;
				}
			}
			catch (JSONException e)
			{
				// Not JSON: kept as text.
			}
		}
		// The untrimmed value is returned when it is not a JSON object or array.
		return value;
	}

	private static String decode(String value)
	{
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The URL with the parameters appended as its query, URL-encoded.
	 */
	public static String appendParamsToUrl(String url, Map<String, Object> params) throws
			UnsupportedEncodingException, JSONException
	{
		if (params == null || params.isEmpty())
		{
			return url;
		}
		StringBuilder builder = new StringBuilder(url);
		// Starts with "&" when the URL already has a query.
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, Object> entry : params.entrySet())
		{
			if (entry.getValue() == null)
			{
				continue;
			}
			builder.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(toText(entry.getValue()), "UTF-8"));
			separator = '&';
		}
		return builder.toString();
	}

	private static String toText(Object value) throws JSONException
	{
		if (value instanceof Map)
		{
			return new JSONObject((Map<?, ?>) value).toString();
		}
		if (value instanceof Collection)
		{
			return new JSONArray((Collection<?>) value).toString();
		}
		if (value instanceof JSONObject || value instanceof JSONArray)
		{
			return value.toString();
		}
		if (value instanceof java.util.Date)
		{
			// Dates are sent as epoch milliseconds.
			return String.valueOf(((java.util.Date) value).getTime());
		}
		return String.valueOf(value);
	}

}

/*
 * Parses raw bytes as a UTF-8 JSON object.
 */
package com.nornera.android.core.util;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils
{

	private JsonUtils()
	{
	}

	public static JSONObject toJsonObject(byte[] data) throws JSONException
	{
		if (data == null)
		{
			// Null data fails the same way as malformed JSON, so callers handle one exception
			// type.
			throw new JSONException("No data");
		}
		return new JSONObject(new String(data, Charset.forName("UTF-8")));
	}

}

/*
 * Collects key-value pairs for request JSON in insertion order and copies them into a request's
 * JSON object.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.exception.InvalidMappingException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and SDK data sent with the location SDK's requests.
 */
public class RequestDataGroup
{
  private final Map<String, Object> values = new LinkedHashMap<>();

  RequestDataGroup put(String key, Object value)
  {
    // Null values are dropped, so an absent value leaves its key out of the JSON.
    if (value != null)
    {
      values.put(key, value);
    }
    return this;
  }

  /**
   * Adds the data to the request's JSON; a key the JSON already holds is an error.
   */
  public void writeTo(JSONObject json) throws JSONException, InvalidMappingException
  {
    for (Map.Entry<String, Object> entry : values.entrySet())
    {
      if (json.has(entry.getKey()))
      {
        // Keys before the clashing one have already been written when this throws.
        throw new InvalidMappingException("The request already holds the key " + entry.getKey());
      }
      json.put(entry.getKey(), entry.getValue());
    }
  }
}

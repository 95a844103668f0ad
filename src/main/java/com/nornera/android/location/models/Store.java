/*
 * Immutable store of a retail, with a parser that turns the stores JSON list into Store objects in
 * the order the server sends them.
 */
package com.nornera.android.location.models;

import com.nornera.android.core.exception.InvalidMappingException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store inside a retail. Lists come as {"stores": [{"id", "name", "floor"}, ...]}.
 */
public class Store
{
  private final String id;
  private final String name;
  private final int floor;

  public Store(String id, String name, int floor)
  {
    this.id = id;
    this.name = name;
    this.floor = floor;
  }

  public String getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public int getFloor()
  {
    return floor;
  }

  public static List<Store> parseListFromJSON(JSONObject json) throws InvalidMappingException
  {
    try
    {
      JSONArray array = json.getJSONArray("stores");
      List<Store> stores = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++)
      {
        JSONObject store = array.getJSONObject(i);
        // Only id is required: a missing name becomes null, and a missing or non-numeric floor
        // becomes 0, so such stores land on floor 0.
        stores.add(new Store(store.getString("id"), store.optString("name", null), store.optInt("floor")));
      }
      return stores;
    }
    catch (JSONException e)
    {
      // Any JSON error, including a missing stores array, fails the whole list with one mapping
      // exception.
      throw new InvalidMappingException("Invalid stores", e);
    }
  }
}

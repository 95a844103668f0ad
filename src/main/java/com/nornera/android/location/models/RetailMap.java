/*
 * Immutable floor map of a retail with an id, a floor number and an optional name. It also
 * provides a JSON list parser and a comparator that sorts maps by ascending floor.
 */
package com.nornera.android.location.models;

import com.nornera.android.core.exception.InvalidMappingException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One floor's map of a retail. Lists come as {"retail_maps": [{"id", "floor", "name"}, ...]}.
 */
public class RetailMap
{
  /**
   * Compares the floors instead of subtracting them, so extreme values such as Integer.MIN_VALUE
   * against 1 cannot overflow into the wrong sign. Example: floors -1 and 2 give -1, so the
   * basement sorts first.
   */
  private static final Comparator<RetailMap> BY_FLOOR = new Comparator<RetailMap>()
  {
    @Override
    public int compare(RetailMap a, RetailMap b)
    {
      return a.floor < b.floor ? -1 : (a.floor == b.floor ? 0 : 1);
    }
  };

  private final String id;
  private final int floor;
  private final String name;

  public RetailMap(String id, int floor, String name)
  {
    this.id = id;
    this.floor = floor;
    this.name = name;
  }

  public String getId()
  {
    return id;
  }

  public int getFloor()
  {
    return floor;
  }

  public String getName()
  {
    return name;
  }

  public static Comparator<RetailMap> getComparatorByFloor()
  {
    return BY_FLOOR;
  }

  public static List<RetailMap> parseListFromJSON(JSONObject json) throws InvalidMappingException
  {
    try
    {
      JSONArray array = json.getJSONArray("retail_maps");
      List<RetailMap> maps = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++)
      {
        JSONObject map = array.getJSONObject(i);
        // id and floor are required and name falls back to null; a single entry missing its id or
        // floor makes the whole list fail.
        maps.add(new RetailMap(map.getString("id"), map.getInt("floor"), map.optString("name", null)));
      }
      return maps;
    }
    catch (JSONException e)
    {
      // Every JSON error, including a missing retail_maps array, surfaces as one mapping exception
      // with the original as its cause.
      throw new InvalidMappingException("Invalid retail maps", e);
    }
  }

  @Override
  public String toString()
  {
    return "RetailMap " + id + " (floor " + floor + ")";
  }
}

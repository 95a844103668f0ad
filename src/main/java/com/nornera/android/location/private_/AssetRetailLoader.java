/*
 * Reads a retail's bundled data from the app's assets: stores, navigation graph, map list and map
 * SVGs, all kept in a folder named after the retail id. Each loader method builds its asset path,
 * opens it through openAsset or readJson and parses it with the model's own parser. A missing
 * asset, a read error, malformed JSON, or a mapping or image error all end in a null result.
 * Callers must therefore treat null as "not available", with no further detail.
 */
package com.nornera.android.location.private_;

import android.content.Context;
import android.content.res.AssetManager;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.StreamHelper;
import com.nornera.android.location.exception.MapInvalidImageException;
import com.nornera.android.location.models.RetailMap;
import com.nornera.android.location.models.RetailMapResponse;
import com.nornera.android.location.models.Store;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetRetailLoader
{
  private static final String TAG = Logger.makeTag(AssetRetailLoader.class);
  private final AssetManager assets;
  private final String retailId;

  public AssetRetailLoader(Context appContext, String retailId)
  {
    // The AssetManager is taken from the application context, so the loader keeps no reference to
    // the context passed in.
    this.assets = appContext.getApplicationContext().getAssets();
    this.retailId = retailId;
  }

  public List<Store> loadStores()
  {
    JSONObject json = readJson(storesPath());
    if (json != null)
    {
      try
      {
        return Store.parseListFromJSON(json);
      }
      catch (InvalidMappingException e)
      {
        return null;
      }
    }
    return null;
  }

  public WrappedIterable<Graph> loadGraph()
  {
    JSONObject json = readJson(graphPath());
    if (json != null)
    {
      try
      {
        // The JSON is first turned into a GraphNetwork, then split into a list of Graph objects
        // that is wrapped for iteration.
        GraphNetwork graphNetwork = Graph.fromJson(json);
        List<Graph> graphList = Graph.listFrom(graphNetwork);
        return new WrappedIterable<Graph>(graphList);
      }
      catch (InvalidMappingException e)
      {
        return null;
      }
    }
    return null;
  }

  public List<RetailMap> loadRetailMaps()
  {
    JSONObject json = readJson(retailMapsPath());
    if (json != null)
    {
      try
      {
        return RetailMap.parseListFromJSON(json);
      }
      catch (InvalidMappingException e)
      {
        return null;
      }
    }
    return null;
  }

  public RetailMapResponse loadRetailMap(String mapId)
  {
    // The SVG is not read into a string; the open stream goes straight to RetailMapResponse.
    InputStream svgStream = openAsset(retailMapSvgPath(mapId));
    if (svgStream != null)
    {
      try
      {
        return new RetailMapResponse(svgStream);
      }
      catch (MapInvalidImageException e)
      {
        return null;
      }
    }
    return null;
  }

  private JSONObject readJson(String path)
  {
    try
    {
      // openAsset already turns a failure to open into null, so the IOException caught below can
      // only come from StreamHelper.toString.
      InputStream input = openAsset(path);
      if (input != null)
      {
        String content = StreamHelper.toString(input);
        return new JSONObject(content);
      }
    }
    catch (JSONException e1)
    {
    }
    catch (IOException e2)
    {
    }
    return null;
  }

  private InputStream openAsset(String path)
  {
    try
    {
      return assets.open(path);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private String storesPath()
  {
    // With retailId "42" this resolves to retail#42/stores.json; the other path helpers use the
    // same retail#<id> folder.
    return String.format("retail#%s/stores.json", retailId);
  }

  private String graphPath()
  {
    return String.format("retail#%s/graph.json", retailId);
  }

  private String retailMapsPath()
  {
    return String.format("retail#%s/retail_maps.json", retailId);
  }

  private String retailMapSvgPath(String mapId)
  {
    // Map images sit beside the JSON files, e.g. retail#42/retail_map#7.svg for map id "7".
    return String.format("retail#%s/retail_map#%s.svg", retailId, mapId);
  }
}

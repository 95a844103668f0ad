/*
 * Holds what an indoor map view draws: a floor map with its SVG image, the stores, and the
 * per-floor navigation graph. Each setter stores its value and then calls postInvalidate, which
 * may be called from any thread and asks for a redraw on the UI thread. There is no image until
 * loadRetailMap succeeds, the stores start empty, and the graph is null until it is set.
 */
package com.nornera.android.location.maps.views;

import android.content.Context;
import android.view.View;

import com.nornera.android.location.exception.RetailMapImageInvalidException;
import com.nornera.android.location.models.RetailMap;
import com.nornera.android.location.models.RetailMapResponse;
import com.nornera.android.location.models.Store;
import com.nornera.android.location.private_.Graph;
import com.nornera.android.location.private_.WrappedIterable;

import java.util.Collections;
import java.util.List;

/**
 * Shows a retail's floor map with its stores and, when routes are enabled, its navigation graph.
 * A RetailMapLoader fills it.
 */
public class IndoorMapView extends View
{
  /**
   * Created with the view and changed in place through getOptions; routes start enabled.
   */
  private final Options options = new Options();
  private RetailMap retailMap;
  private RetailMapResponse mapImage;
  private List<Store> stores = Collections.emptyList();
  private WrappedIterable<Graph> graph;

  public IndoorMapView(Context context)
  {
    super(context);
  }

  public Options getOptions()
  {
    return options;
  }

  /**
   * Shows the map's image. An image without a size cannot be scaled to the view.
   */
  public void loadRetailMap(RetailMap map, RetailMapResponse response) throws RetailMapImageInvalidException
  {
    // Checked before any field changes, so a rejected image leaves the previous map and image in
    // place. Example: a root tag with no width attribute parses to width 0 and is rejected here.
    if (response == null || response.getWidth() <= 0 || response.getHeight() <= 0)
    {
      throw new RetailMapImageInvalidException("The image of " + map + " has no size");
    }
    this.retailMap = map;
    this.mapImage = response;
    postInvalidate();
  }

  public void setStores(List<Store> stores)
  {
    // A null list becomes the empty list, so getStores never returns null.
    this.stores = stores != null ? stores : Collections.<Store>emptyList();
    postInvalidate();
  }

  public void setGraph(WrappedIterable<Graph> graph)
  {
    this.graph = graph;
    postInvalidate();
  }

  public RetailMap getRetailMap()
  {
    return retailMap;
  }

  public RetailMapResponse getMapImage()
  {
    return mapImage;
  }

  public List<Store> getStores()
  {
    return stores;
  }

  public WrappedIterable<Graph> getGraph()
  {
    return graph;
  }

  /**
   * What the view shows besides the map.
   */
  public static class Options
  {
    private boolean routeEnabled = true;

    public boolean isRouteEnabled()
    {
      return routeEnabled;
    }

    public void setRouteEnabled(boolean routeEnabled)
    {
      this.routeEnabled = routeEnabled;
    }
  }
}

/*
 * Builds and starts asynchronous requests to the maps server for a retail's floor maps, a floor
 * map's SVG image, its navigation graph and its stores. Every request goes through one builder
 * that attaches authentication from the app's maps credentials and a shared error handler. Each
 * response body is turned into its model by a converter. The caller gets back a Request handle and
 * receives results through its listener.
 */
package com.nornera.android.location.private_;

import android.content.Context;

import com.nornera.android.core.communication.Communication;
import com.nornera.android.core.communication.DataConverter;
import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.util.JsonUtils;
import com.nornera.android.location.exception.RetailException;
import com.nornera.android.location.exception.RetailMapException;
import com.nornera.android.location.models.RetailMap;
import com.nornera.android.location.models.RetailMapResponse;
import com.nornera.android.location.models.Store;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;

/**
 * The requests to the maps server. Each authenticates with the app's maps credentials and turns
 * the server's retail and retail map errors into their exceptions.
 */
public final class RetailRequests
{
  /**
   * One handler set is shared by every request, so retail and retail map errors surface as their
   * own exception types.
   */
  private static final ErrorHandlerManager ERROR_HANDLER = new ErrorHandlerManager()
      .register(RetailException.ERROR_HANDLER)
      .register(RetailMapException.ERROR_HANDLER);

  private static final DataConverter<List<RetailMap>> RETAIL_MAPS = new DataConverter<List<RetailMap>>()
  {
    @Override
    public List<RetailMap> convert(byte[] data) throws Exception
    {
      // Each converter parses the raw response bytes; any failure is thrown from convert, such as
      // a mapping exception for bad JSON.
      return RetailMap.parseListFromJSON(JsonUtils.toJsonObject(data));
    }
  };

  private static final DataConverter<RetailMapResponse> RETAIL_MAP_SVG = new DataConverter<RetailMapResponse>()
  {
    @Override
    public RetailMapResponse convert(byte[] data) throws Exception
    {
      // Wraps the bytes in a stream so that the SVG check and size parsing of RetailMapResponse
      // apply to downloaded images.
      return new RetailMapResponse(new ByteArrayInputStream(data));
    }
  };

  private static final DataConverter<WrappedIterable<Graph>> GRAPH = new DataConverter<WrappedIterable<Graph>>()
  {
    @Override
    public WrappedIterable<Graph> convert(byte[] data) throws Exception
    {
      // Parses the whole network and splits it by floor, so listeners get one graph per floor in
      // ascending floor order.
      return new WrappedIterable<>(Graph.listFrom(Graph.fromJson(JsonUtils.toJsonObject(data))));
    }
  };

  private static final DataConverter<List<Store>> STORES = new DataConverter<List<Store>>()
  {
    @Override
    public List<Store> convert(byte[] data) throws Exception
    {
      return Store.parseListFromJSON(JsonUtils.toJsonObject(data));
    }
  };

  private RetailRequests()
  {
  }

  private static <T> HttpRequestBuilder<T> builder(Context context, RestfulMethod method, DataConverter<T> converter)
  {
    HttpRequestBuilder<T> builder = new HttpRequestBuilder<>(context, method, converter);
    // getLocationModel is called for every request built, and its token authenticates that
    // request.
    builder.setAuthenticationBuilder(Communication.getBaseAuthenticationBuilder(
        context, SdkCredentials.getLocationModel(context).getAuthenticationToken()));
    builder.setErrorHandlerManager(ERROR_HANDLER);
    return builder;
  }

  public static Request getRetailMaps(Context context, String retailId, RequestListener<List<RetailMap>> listener)
  {
    return Request.get(Communication.executeAsync(
        builder(context, ApiEndpoints.getRetailMaps(retailId), RETAIL_MAPS), listener));
  }

  /**
   * @param useCache True to take the image from the disk cache when it holds it.
   */
  public static Request getRetailMap(Context context, String retailId, String mapId, boolean useCache,
                                     RequestListener<RetailMapResponse> listener)
  {
    HttpRequestBuilder<RetailMapResponse> builder = builder(context, ApiEndpoints.getRetailMapSvg(retailId, mapId), RETAIL_MAP_SVG);
    builder.setUseCache(useCache);
    return Request.get(Communication.executeAsync(builder, listener));
  }

  public static Request getRetailInfo(Context context, String retailId, RequestListener<WrappedIterable<Graph>> listener)
  {
    // Fetches the navigation graph endpoint and yields the per-floor graphs.
    return Request.get(Communication.executeAsync(
        builder(context, ApiEndpoints.getNavigationGraph(retailId), GRAPH), listener));
  }

  /**
   * The stores are the retail's areas, named in the locale's language.
   */
  public static Request getStores(Context context, String retailId, Locale locale, RequestListener<List<Store>> listener)
  {
    HttpRequestBuilder<List<Store>> builder = builder(context, ApiEndpoints.getRetailAreas(retailId), STORES);
    // Locale.toString joins its parts with underscores, so en_US becomes the header value en-US.
    builder.setHeader("Accept-Language", locale.toString().replace('_', '-'));
    return Request.get(Communication.executeAsync(builder, listener));
  }
}

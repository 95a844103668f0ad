/*
 * Holds the request templates for the maps, location, ads, visit and analytics services as static
 * RestfulMethod constants, and hands them out through static getters. Templates with %s path
 * placeholders are wrapped in a new RestfulMethod, filled by formatUrl with the caller's arguments
 * and finished with createQuery. The locate, user tracking and visit notification getters call
 * createQuery on the shared constant directly. The location config, geofences and analytics
 * getters return the shared constant itself, so all callers of those three get the same object.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.communication.util.RestfulMethod;

public class ApiEndpoints
{
  /**
   * Base URLs are joined by plain concatenation, so each path appended to them must start with a
   * slash.
   */
  private static final String mapsBaseUrl = "https://maps.geoservice.example/api/v1";
  private static final String locationBaseUrl = "https://location.geoservice.example/v2";
  private static final String adsBaseUrl = "https://ads.geoservice.example/api/v3";
  /* OAuth */
  public static final RestfulMethod oauthToken = RestfulMethod.post(mapsBaseUrl + "/oauth/token");
  /* Maps API */
  private static final RestfulMethod retails = RestfulMethod.get(mapsBaseUrl + "/retails");
  /**
   * The single %s takes the argument of getRetailImage; the thumbnail and navigation graph
   * templates follow the same pattern with their own getters.
   */
  private static final RestfulMethod retailImage = RestfulMethod.get(mapsBaseUrl + "/retails/%s/image");
  private static final RestfulMethod retailThumbnail = RestfulMethod.get(mapsBaseUrl + "/retails/%s/image/thumb");
  private static final RestfulMethod navigationGraph = RestfulMethod.get(mapsBaseUrl + "/retails/%s/navigation_graph");
  /* Location Services */
  private static final RestfulMethod locationConfig = RestfulMethod.post("https://sdk.adplatform.example/v3/location_config");
  private static final RestfulMethod retailMaps = RestfulMethod.get(mapsBaseUrl + "/retails/%s/retail_maps");
  /**
   * The two placeholders are filled in argument order, so getRetailMapSvg("12", "3") yields
   * .../retails/12/retail_maps/3/image/svg.
   */
  private static final RestfulMethod retailMapSvg = RestfulMethod.get(mapsBaseUrl + "/retails/%s/retail_maps/%s/image/svg");
  private static final RestfulMethod retailAreas = RestfulMethod.get(mapsBaseUrl + "/retails/%s/areas");
  private static final RestfulMethod locateQuery = RestfulMethod.post(locationBaseUrl + "/location/locate");
  private static final RestfulMethod userTracking = RestfulMethod.post("https://udata.adplatform.example/v2/user_tracking");
  private static final RestfulMethod geofences = RestfulMethod.get(adsBaseUrl + "/geofences");
  private static final RestfulMethod visitNotify = RestfulMethod.post("https://visits.adplatform.example//notify");
  private static final RestfulMethod visitNotifyBulk = RestfulMethod.post("https://visits.adplatform.example//notify/bulk");
  private static final RestfulMethod analyticsQuery = RestfulMethod.post("https://sdk-analytics.adplatform.example/location/v1");

  public ApiEndpoints()
  {
  }

  public static RestfulMethod getRetails()
  {
    return new RestfulMethod(retails).createQuery();
  }

  public static RestfulMethod getRetailImage(String parameter)
  {
    // formatUrl is applied to the new wrapper, not to the retailImage constant itself.
    return new RestfulMethod(retailImage).formatUrl(parameter).createQuery();
  }

  public static RestfulMethod getRetailThumbnail(String parameter)
  {
    return new RestfulMethod(retailThumbnail).formatUrl(parameter).createQuery();
  }

  public static RestfulMethod getLocationConfig()
  {
    // Returned without createQuery, unlike the other POST getters.
    return locationConfig;
  }

  public static RestfulMethod getNavigationGraph(String parameter)
  {
    return new RestfulMethod(navigationGraph).formatUrl(parameter).createQuery();
  }

  public static RestfulMethod getRetailMaps(String retailID)
  {
    return new RestfulMethod(retailMaps).formatUrl(retailID).createQuery();
  }

  public static RestfulMethod getRetailMapSvg(String retailID, String mapId)
  {
    return new RestfulMethod(retailMapSvg).formatUrl(retailID, mapId).createQuery();
  }

  public static RestfulMethod getRetailAreas(String retailID)
  {
    return new RestfulMethod(retailAreas).formatUrl(retailID).createQuery();
  }

  public static RestfulMethod getLocateQuery()
  {
    // No new wrapper here: createQuery is invoked on the shared constant, as in the user tracking
    // and visit getters.
    return locateQuery.createQuery();
  }

  public static RestfulMethod getUserTrackingQuery()
  {
    return userTracking.createQuery();
  }

  public static RestfulMethod getGeofences()
  {
    return geofences;
  }

  public static RestfulMethod getVisitNotify()
  {
    return visitNotify.createQuery();
  }

  public static RestfulMethod getVisitNotifyBulk()
  {
    return visitNotifyBulk.createQuery();
  }

  public static RestfulMethod getAnalyticsQuery()
  {
    return analyticsQuery;
  }
}

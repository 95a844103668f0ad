/*
 * Holds the fixed HTTP endpoints of the ads SDK as shared static RestfulMethod instances, built
 * once at class load. Callers fetch them through static getters, so every request to a given
 * endpoint reuses the same object.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.core.communication.util.RestfulMethod;

public class AdsEndpoints
{
    private static final String BASE_URL = "https://adserver.adnetwork.example/api/v3";
    /**
     * The install, fo and config endpoints are fetched with GET, while analytics and ad_for send a
     * body with POST.
     */
    private static final RestfulMethod installMethod = RestfulMethod.get("https://tracking.adnetwork.example/install");
    private static final RestfulMethod foMethod = RestfulMethod.get("https://tracking.adnetwork.example/fo");
    private static final RestfulMethod configMethod = RestfulMethod.get("https://sdk.adnetwork.example/v3/ads_config");
    private static final RestfulMethod analyticsMethod = RestfulMethod.post("https://analytics.adnetwork.example/ads/v1");
    /**
     * This is the only endpoint built from BASE_URL, so changing BASE_URL moves ad requests alone.
     */
    private static final RestfulMethod adForMethod = RestfulMethod.post(BASE_URL + "/ad_for");

    public static RestfulMethod getInstallMethod() { return installMethod; }
    public static RestfulMethod getFoMethod() { return foMethod; }
    public static RestfulMethod getConfigMethod()
    {
        return configMethod;
    }
    public static RestfulMethod getAnalyticsMethod()
    {
        return analyticsMethod;
    }
    public static RestfulMethod getAdForMethod() { return adForMethod; }
}

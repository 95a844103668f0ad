/*
 * Builds request URLs. The handshake URL comes from a fixed handshake base, with the ad unit and
 * device id as query parameters. Every other URL appends a path segment to the per-ad-unit
 * endpoint that HandshakeRequest stores in EndpointMap.
 */
package com.privito.sdk.network;

import android.text.TextUtils;

import com.privito.sdk.banner.EndpointMap;

public class EndpointUrls {
    public static String handshakeUrl(final String adUnitId, final String deviceId) {
        // The ids are concatenated without URL encoding.
        return EndpointMap.getHandshakeUrl() + "/v4/handshake?adPlaceId=" + adUnitId + "&deviceId=" + deviceId;
    }

    public static String mediationUrl(final String adUnitId) {
        return buildUrl(adUnitId, "mediation");
    }

    public static String getAdUrl(final String adUnitId) {
        return buildUrl(adUnitId, "getAd");
    }

    public static String impressionUrl(final String adUnitId) {
        return buildUrl(adUnitId, "impression");
    }

    public static String clickUrl(final String adUnitId) {
        return buildUrl(adUnitId, "click");
    }

    public static String reportClientAdUrl(final String adUnitId) {
        return buildUrl(adUnitId, "reportClientAd");
    }

    public static String videoCompletedUrl(final String adUnitId) {
        return buildUrl(adUnitId, "videoCompleted");
    }

    // returns null when no endpoint is known for the ad unit
    private static String buildUrl(final String adUnitId, final String pathSegment) {
        final String endpoint = EndpointMap.getInstance().getEndpoint(adUnitId);
        // No separator is inserted. An endpoint ending in "/api/" gives ".../api/click", while one
        // ending in "/api" gives ".../apiclick".
        return TextUtils.isEmpty(endpoint) ? null : endpoint + pathSegment;
    }
}

/*
 * Sends a mediation adapter impression to the ad unit's impression endpoint. The body is the
 * mediation body from MediationBaseRequest plus an optional latency, and the reply is parsed as an
 * ErrorResponse. The shorter constructor looks up AdUnitStorage by ad unit and type and passes
 * everything on to the longer one.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.ErrorResponse;
import com.privito.sdk.network.response.Response;
import com.privito.sdk.network.response.ResponseParseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call to report mediation adapter show impression
 * <p/>
 * Should be called at the moment of mediation adapter show impression to send appropriate data to backend.
 */
class ImpressionRequest extends MediationBaseRequest<com.privito.sdk.network.response.Response> {

    private final Latency latency;

    ImpressionRequest(final String adUnitId,
                      final boolean disableClientAdapters,
                      final AdType adType,
                      final String adNetworkId,
                      final String mediationToken,
                      final Latency latency,
                      final HttpClient httpClient) {
        // Storage is looked up per ad unit and type, so the handshake key that is sent comes from
        // that unit's storage.
        this(adUnitId,
                disableClientAdapters,
                adType,
                mediationToken,
                adNetworkId,
                latency,
                AdUnitStorage.getInstance(adUnitId, adType),
                httpClient);
    }

    ImpressionRequest(final String adUnitId,
                      final boolean disableClientAdapters,
                      final AdType adType,
                      final String adNetworkId,
                      final String mediationToken,
                      final Latency latency,
                      final AdUnitStorage adUnitStorage,
                      final HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, adUnitStorage, httpClient);
        this.latency = latency;
    }

    public ErrorResponse fetch(final Context context) throws IOException {
        // The cast relies on the inherited execute returning what parseResponse below builds.
        return (ErrorResponse) super.execute(context);
    }

    /**
     * Routes through fetch. Fetch calls super.execute directly, so the two methods do not recurse
     * into each other.
     */
    @Override
    public Response execute(final Context context) throws IOException {
        return fetch(context);
    }

    @Override
    protected String getEndpoint(final Context context) {
        return EndpointUrls.impressionUrl(adUnitId);
    }

    @Override
    protected JSONObject createRequestBody(final Context context) throws JSONException {
        // With a null latency, org.json removes the key, so the body has no latency field.
        return super.createRequestBody(context)
                .put("latency", latency == null ? null : latency.asJson());
    }

    @Override
    protected ErrorResponse parseResponse(final String body) throws ResponseParseException {
        // A reply that cannot be parsed surfaces as ResponseParseException.
        return (ErrorResponse) new ErrorResponse.ErrorResponseParser(body).build();
    }
}

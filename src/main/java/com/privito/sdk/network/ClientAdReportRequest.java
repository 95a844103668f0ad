/*
 * Reports a mediation adapter's outcome to the ad unit's reportClientAd endpoint. The body is the
 * mediation body from MediationBaseRequest plus the adapter status name and an optional latency.
 * The reply is parsed as an EmptyResponse. The shorter constructor looks up AdUnitStorage by ad
 * unit and type, then hands everything to the longer one, which takes the storage directly.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.EmptyResponse;
import com.privito.sdk.network.response.Response;
import com.privito.sdk.network.response.ResponseParseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class ClientAdReportRequest extends MediationBaseRequest<com.privito.sdk.network.response.Response> {

    private final AdapterStatus adapterStatus;
    private final Latency latency;

    ClientAdReportRequest(final String adUnitId,
                          final boolean disableClientAdapters,
                          final AdType adType,
                          final String mediationToken,
                          final String adNetworkId,
                          final AdapterStatus adapterStatus,
                          final Latency latency,
                          final HttpClient httpClient) {
        // Storage is looked up per ad unit and type, so the handshake key that is sent comes from
        // that unit's storage.
        this(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId,
                adapterStatus, latency,
                AdUnitStorage.getInstance(adUnitId, adType), httpClient);
    }

    ClientAdReportRequest(final String adUnitId,
                          final boolean disableClientAdapters,
                          final AdType adType,
                          final String mediationToken,
                          final String adNetworkId,
                          final AdapterStatus adapterStatus,
                          final Latency latency,
                          final AdUnitStorage adUnitStorage,
                          final HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, adUnitStorage, httpClient);
        this.adapterStatus = adapterStatus;
        this.latency = latency;
    }

    /**
     * This is the typed entry point. The cast relies on the inherited execute returning what
     * parseResponse below builds.
     */
    public EmptyResponse fetch(final Context context) throws IOException {
        return (EmptyResponse) super.execute(context);
    }

    /**
     * Overridden only to route through fetch. Fetch calls super.execute directly, so the two
     * methods do not recurse into each other.
     */
    @Override
    public Response execute(final Context context) throws IOException {
        return fetch(context);
    }

    @Override
    protected String getEndpoint(final Context context) {
        return EndpointUrls.reportClientAdUrl(adUnitId);
    }

    @Override
    protected JSONObject createRequestBody(final Context context) throws JSONException {
        // adapterStatus must not be null, because name() is called on it. A null latency is passed
        // to put as null, which org.json treats as removing the key, so the body then has no
        // latency field.
        return super.createRequestBody(context)
                .put("adapterStatus", adapterStatus.name())
                .put("latency", latency == null ? null : latency.asJson());
    }

    @Override
    protected EmptyResponse parseResponse(final String body) throws ResponseParseException {
        // A reply that cannot be parsed surfaces as ResponseParseException.
        return (EmptyResponse) new EmptyResponse.EmptyResponseParser(body).build();
    }
}

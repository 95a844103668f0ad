/*
 * Performs the handshake for an ad unit and stores what the server returns. It posts the base body
 * plus the ad place to a URL keyed by ad unit and device id. The returned endpoint feeds
 * EndpointUrls for later calls, and the returned settings go into AdUnitStorage. Unlike the
 * AuthenticatedRequest subclasses, this request sends no handshake key.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceProfile;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.AdResponse;
import com.privito.sdk.network.response.ResponseParseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeRequest extends BaseAdRequest<AdResponse> {
    public HandshakeRequest(String adUnitId, boolean disableClientAdapters, AdType adType, AdUnitStorage adUnitStorage, HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
    }

    @Override
    protected String getEndpoint(Context context) {
        String deviceId = DeviceProfile.getInstance(context).getDeviceId().id;
        return EndpointUrls.handshakeUrl(adUnitId, deviceId);
    }

    @Override
    protected void ensureHandshake(Context context) throws IOException {
        if (adUnitStorage.isDoNotDisturb()) {
            throw new DoNotDisturbException("DoNotDisturb for <" + adUnitId + '>');
        }
    }

    @Override
    protected AdResponse parseResponse(String responseBody) throws ResponseParseException {
        return (AdResponse) new AdResponse.AdResponseParser(responseBody).build();
    }

    @Override
    protected void onResponse(Context context, AdResponse adResponse) {
        handleResponse(context, adResponse);
    }

    @Override
    protected JSONObject createRequestBody(Context context) throws JSONException {
        return super.createRequestBody(context)
                .put("adPlace", RequestBodyBuilder.buildAdUnitJson(adUnitId, adType));
    }

    protected void handleResponse(Context context, AdResponse adResponse) {
        // Until an endpoint is stored here, buildUrl in EndpointUrls returns null for this ad
        // unit.
        EndpointMap.getInstance().putEndpoint(adUnitId, adResponse.getEndpoint());
        // The logger is configured with the application context rather than the context that was
        // passed in.
        Logger.configure(context.getApplicationContext(), adResponse.getRemoteLoggerSettings());
        // When the response has no settings, the settings already stored are kept.
        if (adResponse.settings != null) {
            adUnitStorage.set(adResponse.settings);
        }
    }
}

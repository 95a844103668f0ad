/*
 * Posts a mediation request to the ad unit's mediation endpoint, sending the handshake key and the
 * ad place with banner size. The reply is parsed as a MediationResponse. An empty reply marks the
 * ad unit do-not-disturb, and while that flag is set HandshakeRequest refuses with a
 * DoNotDisturbException.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationResponse;
import com.privito.sdk.network.response.ResponseParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MediationRequest extends AuthenticatedRequest<MediationResponse> {

    private final BannerSize bannerSize;

    public MediationRequest(String adUnitId,
                            boolean disableClientAdapters,
                            AdType adType,
                            BannerSize bannerSize,
                            AdUnitStorage adUnitStorage,
                            HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
        this.bannerSize = bannerSize;
    }

    @Override
    protected String getEndpoint(Context context) {
        return EndpointUrls.mediationUrl(adUnitId);
    }

    @Override
    protected void onEmptyResponse() {
        adUnitStorage.setDoNotDisturbByEmptyResponse();
    }

    @Override
    protected JSONObject createRequestBody(Context context) throws JSONException {
        // Unlike MediationBaseRequest, this request builds the ad place with the banner size and
        // the context.
        return super.createRequestBody(context)
                .put("adPlace", RequestBodyBuilder.buildAdUnitWithSizeJson(context, adUnitId, bannerSize, adType));
    }

    @Override
    protected MediationResponse parseResponse(String responseBody) throws ResponseParseException {
        // A reply that cannot be parsed surfaces as ResponseParseException.
        return (MediationResponse) new MediationResponse.MediationResponseParser(responseBody).build();
    }
}

/*
 * Requests an ad from the ad unit's getAd endpoint. The request sends the handshake key, the ad
 * place with banner size, the caller's request data and the mediation token. The reply is parsed
 * into a CommandResponse, and the parser is handed the same mediation token.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.CommandResponse;
import com.privito.sdk.network.response.ResponseParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAdRequest extends AuthenticatedRequest<CommandResponse> {

    private final BannerSize bannerSize;
    private final String mediationToken;
    private final String requestData;

    public GetAdRequest(String adUnitId,
                        boolean disableClientAdapters,
                        AdType adType,
                        BannerSize bannerSize,
                        String mediationToken,
                        String requestData,
                        AdUnitStorage adUnitStorage,
                        HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
        this.bannerSize = bannerSize;
        this.mediationToken = mediationToken;
        this.requestData = requestData;
    }

    @Override
    protected String getEndpoint(Context context) {
        return EndpointUrls.getAdUrl(adUnitId);
    }

    @Override
    protected JSONObject createRequestBody(Context context) throws JSONException {
        // org.json drops a key when put receives null. A null requestData or mediationToken
        // therefore leaves that field out of the body.
        return super.createRequestBody(context)
                .put("adPlace", RequestBodyBuilder.buildAdUnitWithSizeJson(context, adUnitId, bannerSize, adType))
                .put("requestData", requestData)
                .put("mediationToken", mediationToken);
    }

    @Override
    protected CommandResponse parseResponse(final String responseBody) throws ResponseParseException {
        // The parser receives the token this request sent, not one read from the reply body.
        return (CommandResponse) new CommandResponse.CommandResponseParser(responseBody)
                .setMediationToken(mediationToken)
                .build();
    }
}

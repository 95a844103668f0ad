/*
 * Builds the shared body for mediation follow-up requests. On top of the handshake key it adds the
 * ad place without size, the ad network id and the mediation token. The type parameter is named
 * Response and hides the response class, which is why the bound spells out the full class name.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MediationBaseRequest<Response extends com.privito.sdk.network.response.Response> extends AuthenticatedRequest<Response> {

    private final String adNetworkId;
    private final String mediationToken;

    MediationBaseRequest(String adUnitId,
                         boolean disableClientAdapters,
                         AdType adType,
                         String mediationToken,
                         String adNetworkId,
                         AdUnitStorage adUnitStorage,
                         HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
        this.adNetworkId = adNetworkId;
        this.mediationToken = mediationToken;
    }


    @Override
    protected JSONObject createRequestBody(Context context) throws JSONException {
        // A null adNetworkId or mediationToken leaves that key out, because org.json removes keys
        // put with null.
        return super.createRequestBody(context)
                .put("adPlace", RequestBodyBuilder.buildAdUnitJson(adUnitId, adType))
                .put("adNetworkId", adNetworkId)
                .put("mediationToken", mediationToken);
    }
}

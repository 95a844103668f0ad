/*
 * Adds the stored handshake key to the JSON body that the base ad request builds, under the key
 * "handshake". Subclasses extend this body further by calling super first, so each of them sends
 * the key too.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AuthenticatedRequest<T extends Response> extends BaseAdRequest<T> {

    AuthenticatedRequest(String adUnitId, boolean disableClientAdapters, AdType adType, AdUnitStorage adUnitStorage, HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
    }

    @Override
    protected JSONObject createRequestBody(Context context) throws JSONException {
        // The key is read from AdUnitStorage when the body is built, so it reflects whatever
        // handshake is stored at that moment.
        return super.createRequestBody(context)
                .put("handshake", RequestBodyBuilder.buildKeyJson(adUnitStorage.getHandshakeKey()));
    }
}

/*
 * Runs one interstitial fetch for an ad unit: it posts to the URL that EndpointUrls.clickUrl
 * builds from the unit id and reads the reply as a StatusResponse. The six-argument constructor
 * gets its AdUnitStorage from AdUnitStorage.getInstance, keyed by unit id and ad type, while the
 * seven-argument one accepts a given storage. fetchInterstitial and execute both yield the same
 * result, one typed and one as Response.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.Response;
import com.privito.sdk.network.response.ResponseParseException;
import com.privito.sdk.network.response.StatusResponse;

import java.io.IOException;

/**
 * Sends the request to its endpoint and parses the response.
 */
class InterstitialRequestTask extends MediationBaseRequest {

    InterstitialRequestTask(final String adUnitId,
                                   final boolean disableClientAdapters,
                                   final AdType adType,
                                   final String mediationToken,
                                   final String adNetworkId,
                                   final HttpClient httpClient) {
        this(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, AdUnitStorage.getInstance(adUnitId, adType), httpClient);
    }

    InterstitialRequestTask(final String adUnitId,
                                   final boolean disableClientAdapters,
                                   final AdType adType,
                                   final String mediationToken,
                                   final String adNetworkId,
                                   final AdUnitStorage adUnitStorage,
                                   final HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, adUnitStorage, httpClient);
    }

    /**
     * Goes to the superclass execute explicitly; calling execute here would loop back through the
     * override below.
     */
    public StatusResponse fetchInterstitial(final Context context) throws IOException {
        return (StatusResponse) super.execute(context);
    }

    @Override
    protected String getEndpoint(@NonNull final Context context) {
        return EndpointUrls.clickUrl(adUnitId);
    }

    @Override
    protected StatusResponse parseResponse(@NonNull final String response) throws ResponseParseException {
        // The cast is valid only while StatusResponseParser builds a StatusResponse; a
        // ResponseParseException from build propagates.
        return (StatusResponse) new StatusResponse.StatusResponseParser(response).build();
    }

    @Override
    public Response execute(Context context) throws IOException {
        return fetchInterstitial(context);
    }
}

/*
 * Drives the request cycle shared by ad fetches. It first ensures the ad unit has a valid
 * handshake and is not in do-not-disturb, then POSTs a JSON body to the subclass's endpoint, and
 * finally parses the reply and updates AdUnitStorage according to its status. Subclasses supply
 * getEndpoint and parseResponse and may hook onResponse and onEmptyResponse. AdUnitStorage carries
 * state between calls: an OK reply stores a new handshake, while an HTTP error or an ERROR status
 * resets the handshake and sets do-not-disturb, which ensureHandshake checks on the next call.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.ByteArrayBody;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.network.http.Method;
import com.privito.sdk.network.http.Request;
import com.privito.sdk.network.response.Response;
import com.privito.sdk.network.response.ResponseParseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for requests which fetch an ad.
 */
abstract class BaseAdRequest<T extends Response> {
    protected final AdType adType;
    protected final String adUnitId;
    final boolean disableClientAdapters;
    final AdUnitStorage adUnitStorage;
    private final HttpClient httpClient;
    /**
     * Created lazily by getHandshakeRequest and reused for later calls on the same instance.
     */
    private HandshakeRequest handshakeRequest;

    BaseAdRequest(final String adUnitId,
                  final boolean disableClientAdapters,
                  final AdType adType,
                  final AdUnitStorage adUnitStorage,
                  final HttpClient httpClient) {

        this.adUnitId = adUnitId;
        this.adType = adType;
        this.disableClientAdapters = disableClientAdapters;
        this.httpClient = httpClient;
        this.adUnitStorage = adUnitStorage;
    }

    public T execute(final Context context) throws IOException {
        // Runs before any network work, so a missing handshake or a do-not-disturb state stops the
        // request without contacting the endpoint.
        ensureHandshake(context);
        try {
            final String endpoint = getEndpoint(context);
            // A null or empty endpoint fails with an IOException naming the ad unit, before any
            // body is built.
            if (TextUtils.isEmpty(endpoint)) {
                throw new IOException("Endpoint not found for <" + adUnitId + ">");
            }
            final String requestBody = createRequestBody(context).toString();
            Logger.debug(String.format("Thread name: %s, REQUEST: url %s [%s]", Thread.currentThread().getName(), endpoint, requestBody));
            final HttpResponse<String> httpResponse = httpClient.execute(
                    new Request.Builder()
                            .setMethod(Method.POST)
                            .setUrl(endpoint)
                            .setBody(new ByteArrayBody(requestBody, "application/json"))
                            .build());
            final int status = httpResponse.getStatusCode();
            // Any status of 400 or more, client or server error alike, resets the handshake and
            // sets do-not-disturb before failing.
            if (status >= 400) {
                adUnitStorage.resetHandshake();
                adUnitStorage.setDoNotDisturbByErrorResponse();
                throw new IOException("Server response status is: " + status);
            } else {
                String response = httpResponse.getBody();
                Logger.debug(String.format("Thread name: %s, RESPONSE: %s", Thread.currentThread().getName(), response));
                // A null body becomes an empty string so that parseResponse, whose parameter is
                // non-null, always receives text; the parser decides what empty text means.
                if (response == null) {
                    response = "";
                }
                final T parsedResponse = parseResponse(response);
                switch (parsedResponse.getStatus()) {
                    case OK:
                        // The handshake from each OK reply replaces the stored one before the
                        // subclass hook runs, so onResponse already sees the updated storage.
                        adUnitStorage.setHandshake(parsedResponse.getHandshake());
                        onResponse(context, parsedResponse);
                        break;
                    case EMPTY:
                        onEmptyResponse();
                        break;
                    case ERROR:
                        adUnitStorage.resetHandshake();
                        adUnitStorage.setDoNotDisturbByErrorResponse();
                        throw new DoNotDisturbException(parsedResponse.getMessage());
                    // Any other status value ends in an IOException that names it.
                    default:
                        throw new IOException("Invalid ResponseStatus: <" + parsedResponse.getStatus() + ">");
                }
                return parsedResponse;
            }
        } catch (final ResponseParseException | JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Hook for an OK reply; it does nothing by default.
     */
    protected void onResponse(final Context context, final T response) {
    }

    protected void onEmptyResponse() {
    }

    /**
     * After a handshake attempt the storage is checked again, so a handshake run that stores no
     * valid value still ends in DoNotDisturbException. The do-not-disturb check comes after the
     * handshake step and applies even when the handshake was already valid.
     */
    protected void ensureHandshake(final Context context) throws IOException {
        if (!adUnitStorage.hasValidHandshake()) {
            getHandshakeRequest().execute(context);
            if (!adUnitStorage.hasValidHandshake()) {
                throw new DoNotDisturbException("Handshake is empty or expired <" + adUnitId + '>');
            }
        }

        if (adUnitStorage.isDoNotDisturb()) {
            throw new DoNotDisturbException("DoNotDisturb for <" + adUnitId + '>');
        }
    }

    /**
     * Nests the shared RequestBodyBuilder output under an inventory key; subclasses can override
     * it to send a different body.
     */
    protected JSONObject createRequestBody(final Context context) throws JSONException {
        return new JSONObject().put("inventory",
                RequestBodyBuilder.buildRequestJson(context, disableClientAdapters));
    }

    HandshakeRequest getHandshakeRequest() {
        if (handshakeRequest == null) {
            handshakeRequest = new HandshakeRequest(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
        }
        return handshakeRequest;
    }

    protected abstract T parseResponse(@NonNull final String response) throws ResponseParseException;

    abstract String getEndpoint(@NonNull final Context context);
}

/*
 * Builds an interstitial ad request through the chainable setters of BaseApiRequest and can be
 * passed between components as a Parcelable. It executes by turning the fields into a payload and
 * starting an InterstitialRequestTask with it. If buildPayload finds a required field empty it
 * returns null, and execute then neither sends anything nor throws. All parcel writing and reading
 * happens in the base class, so this class only provides the Creator, the self hook and the
 * payload factory.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;

/**
 * Sends an Interstitial request to the API.
 */
@SuppressWarnings("WeakerAccess")
public class InterstitialRequest extends BaseApiRequest<InterstitialRequest, InterstitialRequest.InterstitialRequestPayload> implements Parcelable {

    /**
     * Fixes the payload type parameter for this request; it carries exactly the base fields.
     */
    static class InterstitialRequestPayload extends Payload {
        InterstitialRequestPayload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId) {
            super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
        }
    }

    /**
     * Android finds this public static CREATOR by name when unparceling; the Creator rebuilds
     * instances through the private Parcel constructor.
     */
    @NonNull
    public static final Creator CREATOR = new Creator();

    static class Creator implements Parcelable.Creator<InterstitialRequest> {
        @Override
        public InterstitialRequest createFromParcel(final Parcel in) {
            return new InterstitialRequest(in);
        }

        @Override
        public InterstitialRequest[] newArray(final int size) {
            return new InterstitialRequest[size];
        }
    }

    public InterstitialRequest() {
        super();
    }

    private InterstitialRequest(final Parcel in) {
        super(in);
    }

    @NonNull
    @Override
    InterstitialRequest self() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * createPayload forwards here; by the time it runs, buildPayload has already rejected a null
     * adType and every empty string field.
     */
    protected InterstitialRequestPayload newPayload(@NonNull final String adUnitId, final boolean disableClientAdapters, @Nullable final AdType adType, final String mediationToken, final String adNetworkId) {
        return new InterstitialRequestPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
    }

    @Override
    protected InterstitialRequestPayload createPayload(@SuppressWarnings("NullableProblems") String adUnitId, boolean disableClientAdapters, @SuppressWarnings("NullableProblems") AdType adType, String mediationToken, String adNetworkId) {
        return newPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
    }

    @Override
    public void execute(@NonNull final Context context, @NonNull final HttpClient httpClient) throws IOException {
        // The payload's values are passed into the task, so later setter calls on this request do
        // not change a fetch already started.
        final InterstitialRequestPayload interstitialRequestPayload = buildPayload();
        if (interstitialRequestPayload != null) {
            new InterstitialRequestTask(interstitialRequestPayload.adUnitId,
                    interstitialRequestPayload.disableClientAdapters,
                    interstitialRequestPayload.adType,
                    interstitialRequestPayload.mediationToken,
                    interstitialRequestPayload.adNetworkId,
                    httpClient)
                    .fetchInterstitial(context);
        }
    }
}

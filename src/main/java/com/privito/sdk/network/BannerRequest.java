/*
 * Builds a banner ad request with the chainable setters inherited from BaseApiRequest and can be
 * passed between components as a Parcelable. It runs by handing the validated fields to a
 * BannerRequestTask. execute first calls buildPayload, which returns null when any required field
 * is empty; only a complete payload starts the network task, and otherwise the call returns
 * without doing anything or throwing. All parceling is delegated to the base class, so the field
 * order written and read there must stay in step.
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
 * Sends a Banner request to the API.
 */
@SuppressWarnings("WeakerAccess")
public class BannerRequest extends BaseApiRequest<BannerRequest, BannerRequest.BannerRequestPayload> implements Parcelable {

    /**
     * Concrete payload type that fixes the TPayload parameter for this request; it adds no fields
     * beyond the five shared ones.
     */
    static class BannerRequestPayload extends Payload {
        BannerRequestPayload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId) {
            super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
        }
    }

    /**
     * Required by the Parcelable contract: Android looks this static field up by name to rebuild
     * instances through the private Parcel constructor.
     */
    @NonNull
    public static final Creator CREATOR = new Creator();

    static class Creator implements Parcelable.Creator<BannerRequest> {
        @Override
        public BannerRequest createFromParcel(final Parcel in) {
            return new BannerRequest(in);
        }

        @Override
        public BannerRequest[] newArray(final int size) {
            return new BannerRequest[size];
        }
    }

    public BannerRequest() {
        super();
    }

    private BannerRequest(final Parcel in) {
        super(in);
    }

    /**
     * Returns this typed as BannerRequest, so the inherited setters chain without casts.
     */
    @NonNull
    @Override
    BannerRequest self() {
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
    protected BannerRequestPayload newPayload(@NonNull final String adUnitId, final boolean disableClientAdapters, @Nullable final AdType adType, final String mediationToken, final String adNetworkId) {
        return new BannerRequestPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
    }

    @Override
    protected BannerRequestPayload createPayload(@SuppressWarnings("NullableProblems") String adUnitId, boolean disableClientAdapters, @SuppressWarnings("NullableProblems") AdType adType, String mediationToken, String adNetworkId) {
        return newPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
    }

    @Override
    public void execute(@NonNull final Context context, @NonNull final HttpClient httpClient) throws IOException {
        // The task receives the payload's values, so setter calls on this request after this point
        // do not change the fetch in progress.
        final BannerRequestPayload bannerRequestPayload = buildPayload();
        if (bannerRequestPayload != null) {
            new BannerRequestTask(bannerRequestPayload.adUnitId,
                    bannerRequestPayload.disableClientAdapters,
                    bannerRequestPayload.adType,
                    bannerRequestPayload.mediationToken,
                    bannerRequestPayload.adNetworkId,
                    httpClient)
                    .fetchBanner(context);
        }
    }
}

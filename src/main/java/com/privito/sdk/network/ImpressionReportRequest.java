/*
 * A parcelable impression report that can be handed to CallbackService and later sent as an
 * ImpressionRequest. It adds no fields beyond the base request fields and latency. Its parcel
 * constructor and writeToParcel therefore only delegate to LatencyRequest. Unlike
 * ExternalReportRequest, its payload-building overload always returns a payload.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;

public class ImpressionReportRequest extends LatencyRequest<ImpressionReportRequest, ImpressionReportRequest.Payload> implements Parcelable {

    public static final Creator CREATOR = new Creator();

    public ImpressionReportRequest() {
    }

    /**
     * Reads exactly what the inherited writeToParcel wrote, since this class adds nothing to the
     * parcel.
     */
    private ImpressionReportRequest(final Parcel parcel) {
        super(parcel);
    }

    @Override
    ImpressionReportRequest self() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
    }

    /**
     * Never returns null. A null latency is carried along and later left out of the sent body.
     */
    protected Payload buildPayload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId, Latency latency) {
        return new Payload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
    }

    @Override
    protected Payload createPayload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId, Latency latency) {
        return buildPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
    }

    @Override
    public void execute(Context context, HttpClient httpClient) throws IOException {
        final Payload payload = buildPayload();
        if (payload != null) {
            // The response from fetch is discarded, and an IOException propagates to the caller of
            // execute.
            new ImpressionRequest(payload.adUnitId, payload.disableClientAdapters, payload.adType, payload.mediationToken, payload.adNetworkId, payload.latency, httpClient).fetch(context);
        }
    }

    static class Creator implements Parcelable.Creator {
        @Override
        public ImpressionReportRequest createFromParcel(final Parcel parcel) {
            return new ImpressionReportRequest(parcel);
        }

        @Override
        public ImpressionReportRequest[] newArray(final int size) {
            return new ImpressionReportRequest[size];
        }
    }

    static class Payload extends LatencyRequest.LatencyPayload {

        Payload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId, Latency latency) {
            super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
        }
    }
}

/*
 * A parcelable report of a mediation adapter's status, which can travel to CallbackService and is
 * later sent as a ClientAdReportRequest. Callers set the status and latency through the chained
 * setters. The base class supplies the ad unit, the mediation fields and the parcel handling,
 * LatencyRequest adds latency, and this class adds the status. A request without a status is
 * logged and dropped rather than sent.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.utils.ParcelUtils;

import java.io.IOException;

/**
 * Use to report mediation adapter status.
 * The report is sent through {@link ClientAdReportRequest}.
 */
public class ExternalReportRequest extends LatencyRequest<ExternalReportRequest, ExternalReportRequest.Payload> implements Parcelable {

    public static final Creator CREATOR = new Creator();
    /**
     * Written to the parcel as its enum name, or as null, and read back through
     * AdapterStatus.parse.
     */
    public AdapterStatus status;

    public ExternalReportRequest() {
    }

    private ExternalReportRequest(Parcel parcel) {
        super(parcel);
        // Read after the base and latency fields because writeToParcel writes status last. The
        // read order and the write order have to match.
        status = AdapterStatus.parse(ParcelUtils.readNullableString(parcel));
    }

    public ExternalReportRequest setAdapterStatus(AdapterStatus status) {
        this.status = status;
        return self();
    }

    @Override
    ExternalReportRequest self() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        ParcelUtils.writeNullableString(parcel, status == null ? null : status.name());
    }

    /**
     * Returning null here makes execute skip the network call.
     */
    protected Payload buildPayload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId, Latency latency) {
        if (status == null) {
            Logger.warn("ExternalReportApiRequest | [status] is empty");
            return null;
        } else {
            return new Payload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency, status);
        }
    }

    @Override
    protected Payload createPayload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId, Latency latency) {
        return buildPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
    }

    @Override
    public void execute(Context context, HttpClient httpClient) throws IOException {
        final Payload payload = buildPayload();
        // A missing payload ends the report quietly, without throwing.
        if (payload == null) {
            return;
        }
        // The AdUnitStorage for this request is looked up inside ClientAdReportRequest by ad unit
        // and type. The EmptyResponse that fetch returns is not used, and an IOException
        // propagates to the caller.
        new ClientAdReportRequest(
                payload.adUnitId,
                payload.disableClientAdapters,
                payload.adType,
                payload.mediationToken,
                payload.adNetworkId,
                payload.status,
                payload.latency,
                httpClient
        ).fetch(context);
    }

    static class Creator implements Parcelable.Creator {
        @Override
        public ExternalReportRequest createFromParcel(final Parcel parcel) {
            return new ExternalReportRequest(parcel);
        }

        @Override
        public ExternalReportRequest[] newArray(final int size) {
            return new ExternalReportRequest[size];
        }
    }

    static class Payload extends LatencyRequest.LatencyPayload {

        final AdapterStatus status;

        Payload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId, Latency latency, AdapterStatus status) {
            super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
            this.status = status;
        }
    }
}

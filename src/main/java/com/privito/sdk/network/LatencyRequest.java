/*
 * Adds an optional Latency to parcelable API requests. The self type parameter lets setLatency
 * return the concrete subclass for chaining. The base class's five-argument createPayload is
 * forwarded to a six-argument variant that also receives the latency. Latency goes into the parcel
 * right after the base fields and is read back from the same position.
 */
package com.privito.sdk.network;

import android.os.Parcel;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.utils.ParcelUtils;

public abstract class LatencyRequest<TRequest extends LatencyRequest<TRequest, TPayload>, TPayload extends LatencyRequest.LatencyPayload> extends BaseApiRequest<TRequest, TPayload> {
    public Latency latency;

    LatencyRequest() {
    }

    LatencyRequest(final Parcel parcel) {
        super(parcel);
        // Read right after the base fields, matching the order used in writeToParcel below.
        latency = ParcelUtils.readParcelable(parcel, Latency.CREATOR);
    }

    public TRequest setLatency(Latency latency) {
        this.latency = latency;
        // Each subclass's self returns this, so the chained call stays on the same object.
        return self();
    }

    @Override
    protected TPayload createPayload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId) {
        return createPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
    }

    protected abstract TPayload createPayload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId, Latency latency);

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        // Subclasses write their own fields after this call, so they come after latency in the
        // parcel.
        ParcelUtils.writeParcelable(parcel, flags, latency);
    }

    static abstract class LatencyPayload extends Payload {

        final Latency latency;

        LatencyPayload(String adUnitId, boolean disableClientAdapters, AdType adType, String mediationToken, String adNetworkId, Latency latency) {
            super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
            this.latency = latency;
        }
    }
}

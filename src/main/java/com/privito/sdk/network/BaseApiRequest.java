/*
 * Holds the public fields shared by API requests, sets them through chainable setters, writes them
 * to a Parcel and reads them back. Once all required fields are present, it turns them into an
 * immutable Payload. The recursive type parameter lets each setter return the concrete subclass
 * through self(). Subclasses call buildPayload from execute and act only on a non-null result.
 */
package com.privito.sdk.network;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.utils.ParcelUtils;

/**
 * Base class for API requests.
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseApiRequest<TRequest extends BaseApiRequest<TRequest, TPayload>, TPayload extends BaseApiRequest.Payload> extends CallbackRequest {

    public String adUnitId;
    public boolean disableClientAdapters;
    public AdType adType;
    public String adNetworkId;
    public String mediationToken;

    /**
     * Snapshot of the request fields taken by buildPayload; its fields are final, so a task works
     * with fixed values even if the public fields change afterwards.
     */
    abstract static class Payload {
        final String adUnitId;
        final boolean disableClientAdapters;
        final AdType adType;
        final String mediationToken;
        final String adNetworkId;

        Payload(final String adUnitId, final boolean disableClientAdapters, final AdType adType, final String mediationToken, final String adNetworkId) {
            this.adUnitId = adUnitId;
            this.disableClientAdapters = disableClientAdapters;
            this.adType = adType;
            this.mediationToken = mediationToken;
            this.adNetworkId = adNetworkId;
        }
    }

    BaseApiRequest() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: ad unit id, flag byte, ad type name,
     * network id, token. Changing one side without the other shifts every later field.
     */
    BaseApiRequest(final Parcel in) {
        adUnitId = ParcelUtils.readString(in);
        // The flag travels as one byte, 1 for true and 0 for false.
        disableClientAdapters = in.readByte() != 0;
        // adType travels as its enum name, and AdType.parse turns that name back into the
        // constant.
        adType = AdType.parse(ParcelUtils.readString(in));
        adNetworkId = ParcelUtils.readString(in);
        mediationToken = ParcelUtils.readString(in);
    }

    @NonNull
    abstract TRequest self();

    @NonNull
    public TRequest setAdUnitId(@NonNull String adUnitId) {
        this.adUnitId = adUnitId;
        return self();
    }

    @NonNull
    public TRequest setDisableClientAdapters(boolean disableClientAdapters) {
        this.disableClientAdapters = disableClientAdapters;
        return self();
    }

    @NonNull
    public TRequest setAdType(final AdType adType) {
        this.adType = adType;
        return self();
    }

    @NonNull
    public TRequest setAdNetworkId(final String adNetworkId) {
        this.adNetworkId = adNetworkId;
        return self();
    }

    @NonNull
    public TRequest setMediationToken(final String mediationToken) {
        this.mediationToken = mediationToken;
        return self();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        ParcelUtils.writeString(dest, adUnitId);
        dest.writeByte((byte) (disableClientAdapters ? 1 : 0));
        // A null ad type is still written, as a null string, so the reader stays aligned.
        ParcelUtils.writeString(dest, adType == null ? null : adType.name());
        ParcelUtils.writeString(dest, adNetworkId);
        ParcelUtils.writeString(dest, mediationToken);
    }

    protected abstract TPayload createPayload(@NonNull final String adUnitId, final boolean disableClientAdapters, @NonNull final AdType adType, final String mediationToken, final String adNetworkId);

    @Nullable
    @SuppressWarnings("unchecked")
    TPayload buildPayload() {
        Payload payload = null;
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.warn("BaseApiRequest | [adUnitId] is empty");
        } else if (adType == null) {
            Logger.warn("BaseApiRequest | [adType] is empty");
        } else if (TextUtils.isEmpty(mediationToken)) {
            Logger.warn("BaseApiRequest | [mediationToken] is empty");
        } else if (TextUtils.isEmpty(adNetworkId)) {
            Logger.warn("BaseApiRequest | [adNetworkId] is empty");
        } else {
            payload = createPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
        }
        // The unchecked cast relies on createPayload returning TPayload, and it is a no-op on
        // null.
        return (TPayload) payload;
    }
}

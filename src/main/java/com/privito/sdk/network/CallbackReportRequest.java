/*
 * Sends a single HTTP request to a callback URL and treats any status of 400 or more as failure.
 * The URL is the only state; it is set through setUrl and carried as a Parcelable. An empty or
 * unset URL is logged and skipped without an exception, and the response body is never read.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.network.http.Request;
import com.privito.sdk.utils.ParcelUtils;

import java.io.IOException;

public class CallbackReportRequest extends CallbackRequest implements Parcelable {

    @NonNull
    public static final Creator CREATOR = new Creator();

    static class Creator implements Parcelable.Creator<CallbackReportRequest> {
        @Override
        public CallbackReportRequest createFromParcel(final Parcel in) {
            return new CallbackReportRequest(in);
        }

        @Override
        public CallbackReportRequest[] newArray(final int size) {
            return new CallbackReportRequest[size];
        }
    }

    /**
     * The only field written to and read from the Parcel.
     */
    private String url;

    public CallbackReportRequest() {
    }

    private CallbackReportRequest(final Parcel in) {
        url = ParcelUtils.readString(in);
    }

    @NonNull
    public CallbackReportRequest setUrl(@NonNull final String url) {
        this.url = url;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        ParcelUtils.writeString(dest, url);
    }

    @Override
    public void execute(@NonNull final Context context, @NonNull final HttpClient httpClient) throws IOException {
        if (TextUtils.isEmpty(url)) {
            Logger.warn("CallbackReportRequest | [url] is empty");
        } else {
            // No method is set on the builder, so the request goes out with whatever the builder
            // uses by default.
            final HttpResponse<String> response = httpClient.execute(
                    new Request.Builder()
                            .setUrl(url)
                            .build()
            );
            final int status = response.getStatusCode();
            // Only a status of 400 or more fails; every lower status counts as success.
            if (status >= 400) {
                throw new IOException("Server response status is: " + status);
            }
        }
    }
}

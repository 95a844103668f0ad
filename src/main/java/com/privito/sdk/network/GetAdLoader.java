/*
 * Adapts a GetAdRequest to the Loader interface. load runs the request synchronously and keeps its
 * CommandResponse in a volatile field. getResponse returns that field, which is null until a load
 * has finished.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.network.response.CommandResponse;

import java.io.IOException;

// .getAd
public class GetAdLoader implements Loader.Loadable {
    private final GetAdRequest getAdCall;
    private final Context context;
    private volatile CommandResponse response;
    private volatile boolean cancelled;

    public GetAdLoader(Context context, GetAdRequest getAdCall) {
        this.context = context;
        this.getAdCall = getAdCall;
    }

    public CommandResponse getResponse() {
        return response;
    }

    @Override
    public void cancelLoad() {
        cancelled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return cancelled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        // If execute throws, the assignment does not happen and the previous response stays in
        // place.
        response = getAdCall.execute(context);
    }
}

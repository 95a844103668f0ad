/*
 * Adapts a MediationRequest to the Loader interface. load runs the request synchronously and
 * stores the MediationResponse in a volatile field. getResponse returns that field, which is null
 * before the first successful load.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.network.response.MediationResponse;

import java.io.IOException;

// .mediation
public class MediationLoader implements Loader.Loadable {
    private final MediationRequest mediationCall;
    private final Context context;
    private volatile MediationResponse response;
    private volatile boolean cancelled;

    public MediationLoader(Context context, MediationRequest mediationCall) {
        this.context = context;
        this.mediationCall = mediationCall;
    }

    public MediationResponse getResponse() {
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
        // If execute throws, the field keeps its previous value. Cancellation is only recorded and
        // is not checked here.
        response = mediationCall.execute(context);
    }
}

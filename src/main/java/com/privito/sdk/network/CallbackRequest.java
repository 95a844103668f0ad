/*
 * Base for parcelable report requests. The one-argument execute packs this request into an intent
 * and starts CallbackService with it. Subclasses do the network call in the two-argument execute.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcelable;

import com.privito.sdk.CallbackService;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;

public abstract class CallbackRequest implements Parcelable {

    public int errorCode;

    public void execute(Context context) {
        context.startService(CallbackService.buildIntent(context, this));
    }

    public abstract void execute(Context context, HttpClient httpClient) throws IOException;
}

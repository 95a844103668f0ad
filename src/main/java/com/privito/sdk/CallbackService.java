/*
 * Runs on IntentService's single worker thread: buildIntent packs a parcelable CallbackRequest
 * into an intent, and onHandleIntent unpacks it and executes it with a new HttpClient. Requests
 * sent together are handled one after another, never at the same time. A failed send is logged and
 * dropped, with no retry. checkIfServiceAvailable lets setup fail early when the manifest entry is
 * missing.
 */
package com.privito.sdk;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.network.CallbackRequest;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;

/**
 * Sends the reports of ads (impressions, clicks, tracking calls) off the main thread, one at a
 * time. Each report arrives parcelled in the starting intent.
 */
public class CallbackService extends IntentService {

    /**
     * buildIntent and onHandleIntent must use this same key for the request to be found.
     */
    static final String EXTRA_REQUEST = "com.privito.sdk.extra.CALLBACK_REQUEST";

    public CallbackService() {
        // The name is given to the worker thread.
        super("Privito_CallbackService");
    }

    public static Intent buildIntent(Context context, CallbackRequest request) {
        return new Intent(context, CallbackService.class).putExtra(EXTRA_REQUEST, request);
    }

    /**
     * Ads can only report when this service is declared in the app's manifest.
     */
    public static void checkIfServiceAvailable(Context context) throws InvalidConfigurationException {
        try {
            // getServiceInfo throws NameNotFoundException when the component is not declared, and
            // that is turned into a configuration error.
            context.getPackageManager().getServiceInfo(new ComponentName(context, CallbackService.class), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new InvalidConfigurationException(CallbackService.class.getName() + " is not declared in AndroidManifest.xml");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent; there is nothing to send then.
        if (intent == null) {
            return;
        }
        // Without the SDK's class loader the extras might not unparcel into a CallbackRequest.
        intent.setExtrasClassLoader(CallbackRequest.class.getClassLoader());
        final CallbackRequest request = intent.getParcelableExtra(EXTRA_REQUEST);
        if (request == null) {
            return;
        }
        try {
            request.execute(this, new HttpClient());
        } catch (IOException e) {
            // Only IOException is caught; the request is lost after this log line.
            Logger.error("Failed to send " + request.getClass().getSimpleName(), e);
        }
    }
}

/*
 * Interstitial flavour of the NativeX adapter, inheriting all loading, showing and event mapping
 * from NativeXMediationAdapter and differing only in that a completed video triggers no listener
 * call.
 */
package com.privito.sdk.mediation.nativex;

import android.app.Activity;

import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;

import java.util.Map;

class InterstitialNativeXMediationAdapter extends NativeXMediationAdapter<InterstitialMediationListener> {

    /**
     * The base constructor parses the server parameters, throws if app_id or placement is missing
     * or empty, and starts a NativeX session.
     */
    InterstitialNativeXMediationAdapter(Activity activity, Map<String, String> serverParameters,
                                        InterstitialMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        super(activity, serverParameters, listener, logger);
    }

    /**
     * Takes the ids directly; nothing is validated and no session is created here.
     */
    InterstitialNativeXMediationAdapter(Activity activity, InterstitialMediationListener listener,
                                        MediationLogger logger, String partnerId, String placement) {
        super(activity, listener, logger, partnerId, placement);
    }

    /**
     * VIDEO_COMPLETED events end here without reaching the listener.
     */
    @Override
    void notifyOnVideoComplete() {
        // Do nothing
    }

}

/*
 * Video flavour of the NativeX adapter, inheriting everything from NativeXMediationAdapter except
 * that a completed video is forwarded to the listener's onVideoComplete.
 */
package com.privito.sdk.mediation.nativex;

import android.app.Activity;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationListener;

import java.util.Map;

class VideoNativeXMediationAdapter extends NativeXMediationAdapter<VideoMediationListener> {

    /**
     * The base constructor validates the server parameters and starts a NativeX session.
     */
    VideoNativeXMediationAdapter(Activity activity, Map<String, String> serverParameters,
                                 VideoMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        super(activity, serverParameters, listener, logger);
    }

    /**
     * Takes the ids directly, skipping validation and session creation.
     */
    VideoNativeXMediationAdapter(Activity activity, VideoMediationListener listener,
                                 MediationLogger logger, String partnerId, String placement) {
        super(activity, listener, logger, partnerId, placement);
    }

    @Override
    void notifyOnVideoComplete() {
        // Reached from onEvent only for a VIDEO_COMPLETED event while the adapter has not been
        // invalidated.
        mediationListener.onVideoComplete();
    }

}

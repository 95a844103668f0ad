/*
 * Registers MoPub as a mediation network under the single name "mopub" and builds its adapters.
 * Each supported builder parses the request's server parameters through Args.Builder and then
 * constructs the matching adapter: banner, interstitial, or static native. Video is not supported
 * and always throws. When the logger is in debug mode, each builder first raises MoPub's SDK log
 * level to ALL, a static setting that nothing here lowers again.
 */
package com.privito.sdk.mediation.mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.mopub.common.logging.MoPubLog;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

public class MopubMediation implements MediationConfig {

    /**
     * One key serves as this config's name and as the only entry in names.
     */
    private static final String MOPUB = "mopub";

    @Override
    public List<String> names() {
        // An immutable one-element list, so callers cannot add aliases to it.
        return Collections.singletonList(MOPUB);
    }

    @Override
    public String name() {
        return MOPUB;
    }

    @Override
    public boolean available(Context context) {
        // Availability depends only on the device's Android API level (16 or higher); the context
        // is not consulted.
        return Build.VERSION.SDK_INT >= 16;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity, ViewGroup adContainer,
                                                       AdRequestData adRequestData,
                                                       BannerMediationListener bannerMediationListener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // Debug logging is switched on per build call, so the first adapter built in debug mode
        // turns on full MoPub logging for every later adapter as well.
        if (logger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }
        // The activity and logger are not passed on; the banner adapter receives only the parsed
        // args, the container and the listener.
        return new MoPubBannerMediationAdapter(
                new Args.Builder(adRequestData.serverParameters).build(), adContainer, bannerMediationListener);
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity,
                                                                   AdRequestData adRequestData,
                                                                   InterstitialMediationListener listener,
                                                                   MediationLogger logger) throws InvalidConfigurationException {
        if (logger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }
        // The activity is passed here because the MoPub interstitial is created against it.
        return new MopubInterstitialMediationAdapter(
                new Args.Builder(adRequestData.serverParameters).build(), activity, listener
        );
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity,
                                                     AdRequestData adRequestData,
                                                     boolean closeButtonEnabled,
                                                     VideoMediationListener listener,
                                                     MediationLogger logger) throws InvalidConfigurationException {
        // Thrown unconditionally, so video is never served through this network, whatever the
        // request.
        throw new InvalidConfigurationException("[VideoAd] not supported on [mopub]");
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                       String adNetworkId,
                                                       AdRequestData adRequestData,
                                                       boolean videoAllowed,
                                                       NativeMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        if (logger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }
        // The native path always yields the static variant; adNetworkId and videoAllowed are not
        // used.
        return new MoPubNativeStaticMediationAdapter(
                new Args.Builder(adRequestData.serverParameters).build(), context, listener, logger
        );
    }
}

/*
 * Registers NativeX as a mediation network under the name "nativex" and builds its adapters. Only
 * interstitial and video ads are supported. Both pass the request's server parameters to a NativeX
 * adapter whose base constructor validates app_id and placement and starts a session. Banner and
 * native requests always throw InvalidConfigurationException, and the two supported builders also
 * throw on API levels below 11.
 */
package com.privito.sdk.mediation.nativex;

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

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class NativeXMediation implements MediationConfig {

    /**
     * One key serves as both the config name and the sole entry of names.
     */
    private static final String NATIVEX = "nativex";

    @Override
    public List<String> names() {
        return Collections.singletonList(NATIVEX);
    }

    @Override
    public String name() {
        return NATIVEX;
    }

    @Override
    public boolean available(Context context) {
        // Only the API level matters and the context is ignored; devices below level 11 report the
        // network as unavailable.
        return Build.VERSION.SDK_INT >= 11;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity, ViewGroup adContainer,
                                                       AdRequestData adRequestData,
                                                       BannerMediationListener bannerMediationListener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // Unconditional: banners are never served through this network.
        throw new InvalidConfigurationException("[BannerAd] not supported on [nativex]");
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity,
                                                                   AdRequestData adRequestData,
                                                                   InterstitialMediationListener listener,
                                                                   MediationLogger logger) throws InvalidConfigurationException {
        // Repeats the availability check, so a caller that skipped available gets a configuration
        // error instead of an adapter. For example, on API 10 the message reads "Build.VERSION[10]
        // not supported on [nativex]".
        if (Build.VERSION.SDK_INT < 11) {
            throw new InvalidConfigurationException("Build.VERSION[" + Build.VERSION.SDK_INT + "] not supported on [nativex]");
        }
        // Construction can itself throw if app_id or placement is absent, and it starts a NativeX
        // session right away.
        return new InterstitialNativeXMediationAdapter(
                activity, adRequestData.serverParameters, listener, logger
        );
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity,
                                                     AdRequestData adRequestData,
                                                     boolean closeButtonEnabled,
                                                     VideoMediationListener listener,
                                                     MediationLogger logger) throws InvalidConfigurationException {
        // The same API-level guard as on the interstitial path.
        if (Build.VERSION.SDK_INT < 11) {
            throw new InvalidConfigurationException("Build.VERSION[" + Build.VERSION.SDK_INT + "] not supported on [nativex]");
        }
        // The video variant forwards VIDEO_COMPLETED to the listener and otherwise behaves like
        // the interstitial adapter.
        return new VideoNativeXMediationAdapter(
                activity, adRequestData.serverParameters, listener, logger
        );
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                       String adNetworkId,
                                                       AdRequestData adRequestData,
                                                       boolean videoAllowed,
                                                       NativeMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // Unconditional: native ads are never served through this network.
        throw new InvalidConfigurationException("[NativeAd] not supported on [nativex]");
    }
}

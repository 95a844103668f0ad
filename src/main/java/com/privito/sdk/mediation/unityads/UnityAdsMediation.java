/*
 * Registers the network under the single name "applifier" and acts as the factory that the
 * mediation layer calls to get adapters for it. Only the video format is supported:
 * buildVideoAdAdapter passes the request's server parameters to UnityAdsVideoMediationAdapter. The
 * banner, interstitial and native builders always throw InvalidConfigurationException, so the
 * caller learns at build time that the format is unsupported. The class keeps no state, so one
 * instance can serve any number of requests.
 */
package com.privito.sdk.mediation.unityads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class UnityAdsMediation implements MediationConfig {

    /**
     * Both names() and name() use this constant, so the alias list and the primary name always
     * agree.
     */
    private static final String UNITY_ADS = "applifier";

    @NonNull
    @Override
    public List<String> names() {
        // There is exactly one alias, and the list comes from Collections.singletonList, so
        // callers cannot modify it.
        return Collections.singletonList(UNITY_ADS);
    }

    @NonNull
    @Override
    public String name() {
        return UNITY_ADS;
    }

    /**
     * Reports the network as usable on every device, without checking the context or the OS
     * version.
     */
    @Override
    public boolean available(@NonNull Context context) {
        return true;
    }

    @NonNull
    @Override
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity,
                                                       @NonNull ViewGroup container,
                                                       @NonNull AdRequestData requestData,
                                                       @NonNull BannerMediationListener mediationListener,
                                                       @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // Throws instead of returning an adapter, so a banner request for this network fails
        // immediately with a message naming the format.
        throw new InvalidConfigurationException("[BannerAd] not supported on [UnityAds]");
    }

    @NonNull
    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity,
                                                                   @NonNull AdRequestData requestData,
                                                                   @NonNull InterstitialMediationListener mediationListener,
                                                                   @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // Interstitial requests fail the same way; the message names the format as FullscreenAd.
        throw new InvalidConfigurationException("[FullscreenAd] not supported on [UnityAds]");
    }

    @Nullable
    @Override
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity,
                                                     @NonNull AdRequestData requestData,
                                                     boolean backButtonEnabled,
                                                     @NonNull VideoMediationListener mediationListener,
                                                     @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // backButtonEnabled is not passed on. The adapter's constructor validates gameid and
        // zoneid and initializes the SDK, and any InvalidConfigurationException it raises reaches
        // the caller of this method.
        return new UnityAdsVideoMediationAdapter(activity, requestData.serverParameters,
            mediationListener, mediationLogger);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context,
                                                       @NonNull String applicationId,
                                                       @NonNull AdRequestData requestData,
                                                       boolean preloadImages,
                                                       @NonNull NativeMediationListener mediationListener,
                                                       @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // Native requests are rejected like banners; the context, applicationId and preloadImages
        // arguments are never read.
        throw new InvalidConfigurationException("[NativeAd] not supported on [UnityAds]");
    }
}

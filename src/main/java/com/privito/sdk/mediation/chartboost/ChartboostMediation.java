/*
 * Registers Chartboost as a mediation network under one name and builds the adapter for each
 * request. Only interstitial ads are supported. The interstitial factory validates the request's
 * server parameters into Args and hands them to a new interstitial adapter. The banner, video and
 * native factories always throw InvalidConfigurationException. Availability depends only on the
 * device's API level, not on the context passed in.
 */
package com.privito.sdk.mediation.chartboost;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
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

public class ChartboostMediation implements MediationConfig {

    /**
     * Used both as the registered network name and inside the error messages for unsupported
     * formats.
     */
    private static final String CHARTBOOST = "chartboost";

    /**
     * Throws InvalidConfigurationException when app_id, location or signature is absent or empty
     * in the server parameters, before any adapter or SDK work starts.
     */
    @NonNull
    private static Args buildArgs(@NonNull AdRequestData adRequestData) throws InvalidConfigurationException {
        return new Args.Builder(adRequestData.serverParameters).build();
    }

    @Override
    @NonNull
    public List<String> names() {
        return Collections.singletonList(CHARTBOOST);
    }

    @Override
    @NonNull
    public String name() {
        return CHARTBOOST;
    }

    /**
     * Returns true on API level 14 (Android 4.0) and newer. The context argument is not consulted.
     */
    @Override
    public boolean available(@NonNull Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    @NonNull
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity, @NonNull ViewGroup adContainer,
                                                       @NonNull AdRequestData adRequestData,
                                                       @NonNull BannerMediationListener mediationListener,
                                                       @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        // Throwing keeps the @NonNull return contract and reports the unsupported format through
        // the declared exception.
        throw new InvalidConfigurationException("[BannerAd] not supported on [" + CHARTBOOST + "]");
    }

    @Override
    @NonNull
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity,
                                                                   @NonNull AdRequestData adRequestData,
                                                                   @NonNull InterstitialMediationListener mediationListener,
                                                                   @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // Arguments are validated first, so a bad configuration throws before the adapter
        // constructor starts the Chartboost SDK. The adapter constructor can still throw if the
        // app ID or signature differs from the ones the SDK was first started with.
        return new ChartboostInterstitialMediationAdapter(activity, buildArgs(adRequestData),
                mediationListener, mediationLogger);
    }

    @Override
    @NonNull
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity,
                                                     @NonNull AdRequestData adRequestData, boolean isFullscreen,
                                                     @NonNull VideoMediationListener mediationListener,
                                                     @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[VideoAd] not supported on [" + CHARTBOOST + "]");
    }

    @NonNull
    @Override
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context, @NonNull String serverUrl,
                                                       @NonNull AdRequestData adRequestData, boolean isLargeImage,
                                                       @NonNull NativeMediationListener mediationListener,
                                                       @NonNull MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[NativeAd] not supported on [" + CHARTBOOST + "]");
    }

}

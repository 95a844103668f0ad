/*
 * Registers the network under the single name "vungle" and builds its adapters for the mediation
 * layer. The network counts as available only on API level 14 or later. Video requests become a
 * VungleVideoMediationAdapter, which receives the server parameters and the back-button flag.
 * Banner, interstitial and native requests always throw InvalidConfigurationException. The class
 * keeps no state.
 */
package com.privito.sdk.mediation.vungle;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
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

public class VungleMediation implements MediationConfig {

    /**
     * This constant is used in the name lists and in every error message, so the banner error, for
     * example, reads "[BannerAd] not supported on [vungle]".
     */
    private static final String VUNGLE = "vungle";

    @NonNull
    @Override
    public List<String> names() {
        // The list has one entry and cannot be modified by callers.
        return Collections.singletonList(VUNGLE);
    }

    @NonNull
    @Override
    public String name() {
        return VUNGLE;
    }

    @Override
    public boolean available(@NonNull Context context) {
        // Checks only the running platform's API level: 13 gives false and 14 gives true. The
        // context is never read.
        return Build.VERSION.SDK_INT >= 14;
    }

    @NonNull
    @Override
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity,
                                                       @NonNull ViewGroup container,
                                                       @NonNull AdRequestData requestData,
                                                       @NonNull BannerMediationListener mediationListener,
                                                       @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // Throws instead of returning, so an unsupported banner request fails while the adapter is
        // being built.
        throw new InvalidConfigurationException("[BannerAd] not supported on [" + VUNGLE + "]");
    }

    @NonNull
    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity,
                                                                   @NonNull AdRequestData requestData,
                                                                   @NonNull InterstitialMediationListener mediationListener,
                                                                   @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // Interstitial requests are rejected the same way, with the format named FullscreenAd.
        throw new InvalidConfigurationException("[FullscreenAd] not supported on [" + VUNGLE + "]");
    }

    @Nullable
    @Override
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity,
                                                     @NonNull AdRequestData requestData,
                                                     boolean backButtonEnabled,
                                                     @NonNull VideoMediationListener mediationListener,
                                                     @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // backButtonEnabled is passed on and becomes the adapter's closeButtonEnabled, which
        // loadAd applies to the SDK's back-button setting. A missing app_id makes the constructor
        // throw, and that exception reaches the caller.
        return new VungleVideoMediationAdapter(activity, requestData.serverParameters,
            backButtonEnabled, mediationListener, mediationLogger);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context,
                                                       @NonNull String applicationId,
                                                       @NonNull AdRequestData requestData,
                                                       boolean preloadImages,
                                                       @NonNull NativeMediationListener mediationListener,
                                                       @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // Native requests are rejected like banners; applicationId and preloadImages are not used.
        throw new InvalidConfigurationException("[NativeAd] not supported on [" + VUNGLE + "]");
    }
}

/*
 * Registers the ad network under the single name "inloco" as a mediation config and builds banner,
 * interstitial and native adapters; a video request always throws. Holds LocalArgs set up through
 * its Builder (test devices and keywords) and reuses them for every request. Each adapter factory
 * first initialises the network SDK from the request's server parameters, then builds a new Args
 * for the adapter, so buildArgs runs twice per adapter. A missing app_id or ad_unit_id throws
 * InvalidConfigurationException before the SDK is initialised or any adapter is created.
 */
package com.privito.sdk.mediation.nornera;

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
import com.nornera.android.ads.NorneRa;
import com.nornera.android.ads.NorneRaOptions;

import java.util.Collections;
import java.util.List;

public class NorneRaMediation implements MediationConfig {

    private static final String NORNERA = "inloco";

    private final Args.LocalArgs localArgs;


    /**
     * With nothing configured, both sets are empty.
     */
    public NorneRaMediation() {
        this(new Args.LocalArgs.Builder().build());
    }

    private NorneRaMediation(Args.LocalArgs localArgs) {
        this.localArgs = localArgs;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }


    @Override
    public List<String> names() {
        return Collections.singletonList(NORNERA);
    }

    @Override
    public String name() {
        return NORNERA;
    }

    @Override
    public boolean available(Context context) {
        // Availability depends only on API level 14 or higher; context is not used.
        return Build.VERSION.SDK_INT >= 14;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity,
                                                       ViewGroup viewGroup,
                                                       AdRequestData adRequestData,
                                                       BannerMediationListener bannerMediationListener,
                                                       MediationLogger mediationLogger) throws InvalidConfigurationException {
        inLocoInitialisation(activity, adRequestData, mediationLogger);
        return new InLocoBannerMediationAdapter(viewGroup, adRequestData.bannerSize,
                buildArgs(adRequestData), bannerMediationListener, mediationLogger);
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity,
                                                                   AdRequestData adRequestData,
                                                                   InterstitialMediationListener interstitialMediationListener,
                                                                   MediationLogger mediationLogger) throws InvalidConfigurationException {
        inLocoInitialisation(activity, adRequestData, mediationLogger);
        return new InLocoInterstitialMediationAdapter(activity, buildArgs(adRequestData),
                interstitialMediationListener, mediationLogger);
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity,
                                                     AdRequestData adRequestData,
                                                     boolean enableCloseButton,
                                                     VideoMediationListener videoMediationListener,
                                                     MediationLogger mediationLogger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[VideoAd] not supported on [" + name() + "]");
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                       String adNetworkId,
                                                       AdRequestData adRequestData,
                                                       boolean allowVideo,
                                                       NativeMediationListener nativeMediationListener,
                                                       MediationLogger mediationLogger) throws InvalidConfigurationException {
        inLocoInitialisation(context, adRequestData, mediationLogger);
        return new NorneRaNativeMediationAdapter(context, buildArgs(adRequestData), nativeMediationListener, mediationLogger);
    }


    /**
     * Starts from a copy of the configured LocalArgs and applies the request's birthday and
     * gender. It then serialises the result with asSettings and parses that map into a new
     * LocalArgs.Builder, so the Args here takes its test devices and keywords from the JSON
     * strings. adRequestData.userProfile must be non-null.
     */
    private Args buildArgs(AdRequestData adRequestData) throws InvalidConfigurationException {
        return new Args.Builder()
                .setServerArgs(new Args.ServerArgs.Builder(adRequestData.serverParameters))
                .setLocalArgs(new Args.LocalArgs.Builder(
                        localArgs.newBuilder()
                                .setBirthday(adRequestData.userProfile.birthday)
                                .setGender(adRequestData.userProfile.gender)
                                .build().asSettings()))
                .build();
    }

    /**
     * Runs before each adapter is created. buildArgs validates the server ids, so an invalid
     * configuration throws before NorneRa.init is reached. Logging follows the logger's debug
     * mode, and the options receive the app id and test devices.
     */
    private void inLocoInitialisation(Context context, AdRequestData adRequestData, MediationLogger mediationLogger) throws InvalidConfigurationException {
        NorneRaOptions options = NorneRaOptions.getInstance(context);
        options.setLogEnabled(mediationLogger.isDebugMode());
        buildArgs(adRequestData).toOptions(options);
        NorneRa.init(context, options);
    }


    /**
     * Changes made through this builder take effect only in the new NorneRaMediation returned by
     * build.
     */
    public static class Builder {

        private Args.LocalArgs.Builder localArgs;

        public Builder(NorneRaMediation origin) {
            // LocalArgs.Builder copies the sets, so adding here never changes origin.
            localArgs = new Args.LocalArgs.Builder(origin.localArgs);
        }

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            // The no-argument constructor leaves localArgs null, so it is created on first use.
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            localArgs.addTestDevice(deviceId);
            return this;
        }

        public Builder addKeyword(String keyword) {
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            localArgs.addKeyword(keyword);
            return this;
        }

        public NorneRaMediation build() {
            // Building with nothing added gives a config with empty test device and keyword sets.
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            return new NorneRaMediation(localArgs.build());
        }
    }
}

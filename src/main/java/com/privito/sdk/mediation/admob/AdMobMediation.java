/*
 * Exposes the AdMob network to the SDK's mediation and builds its banner, interstitial and native
 * adapters. Each build method first turns the request data into Args through buildArgs. That step
 * merges the server parameters with this instance's local settings, such as test devices, and with
 * the user's birthday, gender and location. Native requests are routed by adapter name to the
 * app-install or content adapter, and video requests are rejected. The local settings are fixed
 * per instance; Builder produces a new instance seeded from an existing one's settings.
 */
package com.privito.sdk.mediation.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.privito.sdk.device.AdvertisingIdInfoRetriever;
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

import java.util.Arrays;
import java.util.List;

public class AdMobMediation implements MediationConfig {

    /**
     * Base network name returned by name() and used in error messages.
     */
    private static final String ADMOB = "admob";
    private final Args.LocalArgs localArgs;

    /**
     * Starts from the default local settings of an empty LocalArgs builder.
     */
    public AdMobMediation() {
        this(new Args.LocalArgs.Builder().build());
    }

    private AdMobMediation(Args.LocalArgs localArgs) {
        this.localArgs = localArgs;
    }

    /**
     * Returns a builder seeded with this instance's local settings; its build() yields a new
     * AdMobMediation.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Nine names: the base name and its _p1/_p2 variants, plus the app-install and content native
     * names with the same two suffixes. The native names must match the cases in
     * buildNativeAdAdapter.
     */
    @Override
    public List<String> names() {
        return Arrays.asList(ADMOB, "admob_p1", "admob_p2",
                "admob_ntv_app_inst", "admob_ntv_app_inst_p1", "admob_ntv_app_inst_p2",
                "admob_ntv_cont_ads", "admob_ntv_cont_ads_p1", "admob_ntv_cont_ads_p2");
    }

    @Override
    public String name() {
        return ADMOB;
    }

    /**
     * True only when a non-empty advertising id can be read and the device runs API 14 or higher.
     * For example, an empty id on API 21 yields false.
     */
    @Override
    public boolean available(Context context) {
        return !TextUtils.isEmpty(new AdvertisingIdInfoRetriever(context).getAdvertisingId()) &&
                Build.VERSION.SDK_INT >= 14;
    }

    /**
     * The activity is not used here; the banner view is created from the container's context.
     */
    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity,
                                                       ViewGroup container,
                                                       AdRequestData adRequestData,
                                                       BannerMediationListener mediationListener,
                                                       MediationLogger mediationLogger) throws InvalidConfigurationException {
        return new AdMobBannerMediationAdapter(
                buildArgs(adRequestData),
                adRequestData.bannerSize,
                container,
                mediationListener,
                mediationLogger
        );
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity,
                                                                   AdRequestData adRequestData,
                                                                   InterstitialMediationListener mediationListener,
                                                                   MediationLogger mediationLogger) throws InvalidConfigurationException {
        return new AdMobInterstitialMediationAdapter(
                buildArgs(adRequestData),
                activity,
                mediationListener,
                mediationLogger
        );
    }

    /**
     * Always throws, because video is not offered for this network.
     */
    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity,
                                                     AdRequestData adRequestData,
                                                     boolean isBackButtonEnabled,
                                                     VideoMediationListener mediationListener,
                                                     MediationLogger mediationLogger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[VideoAd] not supported on [admob]");
    }

    /**
     * Picks the adapter by exact name: admob_ntv_cont_ads_p1 gives a content adapter, while plain
     * admob or an unknown name throws InvalidConfigurationException. Args are built before the
     * switch, so an error from buildArgs surfaces even when the name is valid.
     */
    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                       String mediationAdapterName,
                                                       AdRequestData adRequestData,
                                                       boolean isVideoEnabled,
                                                       NativeMediationListener mediationListener,
                                                       MediationLogger mediationLogger) throws InvalidConfigurationException {
        AdMobNativeMediationAdapter result;
        Args args = buildArgs(adRequestData);
        switch (mediationAdapterName) {
            case "admob_ntv_app_inst":
            case "admob_ntv_app_inst_p1":
            case "admob_ntv_app_inst_p2":
                result = new AdMobAppInstallNativeMediationAdapter(
                        args,
                        context,
                        mediationListener,
                        mediationLogger
                );
                break;
            case "admob_ntv_cont_ads":
            case "admob_ntv_cont_ads_p1":
            case "admob_ntv_cont_ads_p2":
                result = new AdMobContentNativeMediationAdapter(
                        args,
                        context,
                        mediationListener,
                        mediationLogger
                );
                break;
            default:
                throw new InvalidConfigurationException("[" + mediationAdapterName + "] not supported on [" + ADMOB + "]");
        }
        return result;
    }

    /**
     * Copies this instance's local settings into a fresh builder, overlays the request's birthday,
     * gender and location, and converts the result with asSettings. It then pairs those settings
     * with the server parameters. adRequestData.userProfile must be non-null, or dereferencing it
     * throws.
     */
    Args buildArgs(AdRequestData adRequestData) throws InvalidConfigurationException {
        return new Args.Builder()
                .setServerArgs(new Args.ServerArgs.Builder(adRequestData.serverParameters))
                .setLocalArgs(
                        new Args.LocalArgs.Builder(
                                localArgs.newBuilder()
                                        .setBirthday(adRequestData.userProfile.birthday)
                                        .setGender(adRequestData.userProfile.gender)
                                        .setLocation(adRequestData.location)
                                        .build()
                                        .asSettings()
                        )
                )
                .build();
    }

    /**
     * localArgs stays null until it is needed, so the no-argument builder falls back to an empty
     * LocalArgs builder in both addTestDevice and build().
     */
    public static class Builder {

        private Args.LocalArgs.Builder localArgs;

        public Builder(AdMobMediation mediation) {
            localArgs = new Args.LocalArgs.Builder(mediation.localArgs);
        }

        public Builder() {
        }

        /**
         * Each call adds one more test device to the accumulated settings and returns this builder
         * for chaining.
         */
        public Builder addTestDevice(String testDevice) {
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            localArgs.addTestDevice(testDevice);
            return this;
        }

        public AdMobMediation build() {
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            return new AdMobMediation(localArgs.build());
        }
    }
}

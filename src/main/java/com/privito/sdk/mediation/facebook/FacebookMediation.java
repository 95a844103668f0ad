/*
 * Registers Facebook as a mediation network and builds the banner, interstitial and native
 * adapters for it. Each build call merges the request's server parameters with locally configured
 * test device ids into an Args, which fails when no placement id is given; video ads always throw.
 * An instance holds only the local arguments, fixed at construction. The nested Builder makes a
 * new instance that starts from an existing one's test devices and adds more.
 */
package com.privito.sdk.mediation.facebook;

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

public class FacebookMediation implements MediationConfig {

    private static final String FACEBOOK = "facebook";

    /**
     * Test device ids set through the Builder; an instance made with the public constructor has
     * none.
     */
    private final Args.LocalArgs localArgs;

    public FacebookMediation() {
        this(new Args.LocalArgs.Builder().build());
    }

    private FacebookMediation(Args.LocalArgs localArgs) {
        this.localArgs = localArgs;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public List<String> names() {
        return Collections.singletonList(FACEBOOK);
    }

    @Override
    public String name() {
        return FACEBOOK;
    }

    @Override
    public boolean available(Context context) {
        // Only the platform version is checked; the context argument is not used.
        return Build.VERSION.SDK_INT >= 15;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity,
                                                       ViewGroup viewGroup,
                                                       AdRequestData adRequestData,
                                                       BannerMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        final Args args = buildArgs(adRequestData);
        return new FacebookBannerMediationAdapter(viewGroup, adRequestData.bannerSize, args, listener, logger);
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity,
                                                                   AdRequestData adRequestData,
                                                                   InterstitialMediationListener listener,
                                                                   MediationLogger logger) throws InvalidConfigurationException {
        final Args args = buildArgs(adRequestData);
        return new FacebookInterstitialMediationAdapter(activity, args, listener, logger);
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity,
                                                     AdRequestData adRequestData,
                                                     boolean closeButtonEnabled,
                                                     VideoMediationListener listener,
                                                     MediationLogger logger) throws InvalidConfigurationException {
        // This network offers no video ads, so a request for one always fails with a configuration
        // error.
        throw new InvalidConfigurationException("[VideoAd] not supported on [" + name() + ']');
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                       String placementName,
                                                       AdRequestData adRequestData,
                                                       boolean isVideoAllowed,
                                                       NativeMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        final Args args = buildArgs(adRequestData);
        return new FacebookNativeMediationAdapter(args, context, isVideoAllowed, listener, logger);
    }

    /**
     * The local arguments are copied twice, once by newBuilder().build() and again by the
     * LocalArgs.Builder constructor, so the Args of a request never shares a mutable set with this
     * instance. A missing or empty placement_id in the server parameters makes build throw, and
     * the exception passes to the callers of the adapter build methods.
     */
    private Args buildArgs(AdRequestData adRequestData) throws InvalidConfigurationException {
        return  new Args.Builder()
                .setServerArgs(new Args.ServerArgs.Builder(adRequestData.serverParameters))
                .setLocalArgs(new Args.LocalArgs.Builder(localArgs.newBuilder().build()))
                .build();
    }

    public static class Builder {
        private Args.LocalArgs.Builder localArgs;
        /**
         * Starts from a copy of the origin's test devices, so added ids extend the origin's list
         * without changing the origin.
         */
        public Builder(FacebookMediation origin) {
            this.localArgs = new Args.LocalArgs.Builder(origin.localArgs);
        }

        public Builder() {
        }

        /**
         * Creates the local builder on demand when this Builder was made with the no-argument
         * constructor. An id added twice is stored once.
         */
        public Builder addTestDevice(String id) {
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            localArgs.addTestDevice(id);
            return this;
        }

        /**
         * With no ids added, this yields an instance with an empty test device set.
         */
        public FacebookMediation build() {
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            return new FacebookMediation(localArgs.build());
        }
    }
}

/*
 * Describes one ad network to the mediation layer. names() gives the ids it is registered under
 * and name() the single name reported back. Each build method makes a format-specific adapter from
 * the host Activity (or a Context for native), the request data, a listener of the matching type
 * and a logger.
 */
package com.privito.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

/**
 * One ad network that the client can load ads from. Registered in {@link MediationAdapterRegistry}
 * under each of its names; a format the network lacks throws InvalidConfigurationException.
 */
public interface MediationConfig {

    /**
     * Every network id from the server that this config answers to.
     */
    List<String> names();

    /**
     * The name sent to the server among the available client adapters.
     */
    String name();

    boolean available(Context context);

    /**
     * Only the banner builder gets a ViewGroup, the container the adapter places its view in.
     */
    BannerMediationAdapter buildBannerAdAdapter(Activity activity,
                                                ViewGroup viewGroup,
                                                AdRequestData adRequestData,
                                                BannerMediationListener listener,
                                                MediationLogger logger) throws InvalidConfigurationException;

    InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity,
                                                            AdRequestData adRequestData,
                                                            InterstitialMediationListener listener,
                                                            MediationLogger logger) throws InvalidConfigurationException;

    /**
     * Only the video builder gets closeButtonEnabled.
     */
    VideoMediationAdapter buildVideoAdAdapter(Activity activity,
                                              AdRequestData adRequestData,
                                              boolean closeButtonEnabled,
                                              VideoMediationListener listener,
                                              MediationLogger logger) throws InvalidConfigurationException;

    /**
     * Only the native builder takes a plain Context instead of an Activity, plus the placement
     * name and whether video may be used.
     */
    NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                String placementName,
                                                AdRequestData adRequestData,
                                                boolean isVideoAllowed,
                                                NativeMediationListener listener,
                                                MediationLogger logger) throws InvalidConfigurationException;
}

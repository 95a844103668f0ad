/*
 * Registers the DoubleClick AdX network on top of the AdMob mediation and builds its native
 * adapters. It answers to three names, but an adapter is built only for the app-install and
 * content ids, each mapped to the matching AdMob native adapter subclass. Any other id, including
 * the network's own base name, is rejected with InvalidConfigurationException.
 */
package com.privito.sdk.mediation.admob;

import android.content.Context;

import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;

import java.util.Arrays;
import java.util.List;

public class DoubleClickAdxMediation extends AdMobMediation {

    private static final String DOUBLE_CLICK_ADX = "doubleclick-adx";
    private static final String APP_INSTALL = "doubleclick-adx_ntv_app_inst";
    private static final String CONTENT_ADS = "doubleclick-adx_ntv_cont_ads";

    @Override
    public String name() {
        return DOUBLE_CLICK_ADX;
    }

    @Override
    public List<String> names() {
        // The base name plus the two format ids; name returns only the base name.
        return Arrays.asList(DOUBLE_CLICK_ADX, APP_INSTALL, CONTENT_ADS);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context, String adNetworkId, AdRequestData adRequestData, boolean videoAllowed, NativeMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // Args are built before the id is checked, so they are created even for an id that is then
        // rejected.
        final Args args = buildArgs(adRequestData);
        final AdMobNativeMediationAdapter adapter;
        // A switch on a null String throws NullPointerException, so adNetworkId must not be null.
        switch (adNetworkId) {
            case APP_INSTALL:
                adapter = new AdMobAppInstallNativeMediationAdapter(args, context, listener, logger);
                break;
            case CONTENT_ADS:
                adapter = new AdMobContentNativeMediationAdapter(args, context, listener, logger);
                break;
            default:
                throw new InvalidConfigurationException("[" + adNetworkId + "] not supported on [admob]");
        }
        return adapter;
    }
}

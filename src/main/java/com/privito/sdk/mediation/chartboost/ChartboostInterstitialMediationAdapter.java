/*
 * Sets up the shared Chartboost adapter for interstitials by pairing it with a delegate bound to
 * the configured location. The first constructor builds that delegate from validated arguments and
 * lets the superclass start and configure the SDK. The second takes a ready delegate and location
 * and does no SDK setup at all.
 */
package com.privito.sdk.mediation.chartboost;

import android.app.Activity;

import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;

class ChartboostInterstitialMediationAdapter extends ChartboostMediationAdapter {

    ChartboostInterstitialMediationAdapter(Activity activity, Args args,
                                           InterstitialMediationListener mediationListener,
                                           MediationLogger mediationLogger) throws InvalidConfigurationException {
        super(activity, args, new InterstitialChartboostDelegate(args.location, mediationListener, mediationLogger),
                mediationListener, mediationLogger);
    }

    ChartboostInterstitialMediationAdapter(Activity activity,
                                           InterstitialChartboostDelegate interstitialChartboostDelegate,
                                           InterstitialMediationListener mediationListener,
                                           String location) {
        super(activity, interstitialChartboostDelegate, mediationListener, location);
    }

    /**
     * Adds no behaviour to the base delegate. It is a separate type that the adapter's
     * constructors accept and pass on unchanged.
     */
    static class InterstitialChartboostDelegate extends BaseChartboostDelegate {

        InterstitialChartboostDelegate(String location,
                                       InterstitialMediationListener listener,
                                       MediationLogger logger) {
            super(location, listener, logger);
        }

    }

}

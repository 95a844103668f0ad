/*
 * Stand-in for the AppLovin adapter of AdMob mediation, which no registry serves: only the class
 * that AdRequest network extras are keyed by.
 */
package com.applovin.mediation;

import com.google.android.gms.ads.mediation.MediationAdapter;

public class ApplovinAdapter implements MediationAdapter {
}

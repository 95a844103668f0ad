/*
 * Stand-in for Google Mobile Ads (the AdMob API before v20): no ad server is reached; every
 * request gets "no fill", delivered asynchronously on the main thread.
 */
package com.google.android.gms.ads.mediation;

/** A network adapter that AdRequest network extras are keyed by. */
public interface MediationAdapter {
}

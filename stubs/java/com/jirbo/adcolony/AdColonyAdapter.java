/*
 * Stand-in for the AdColony adapter of AdMob mediation, which no registry serves: only the class
 * that AdRequest network extras (zone_id, user_id, show_pre_popup, show_post_popup) are keyed by.
 */
package com.jirbo.adcolony;

import com.google.android.gms.ads.mediation.MediationAdapter;

/**
 * The body is empty, so this adapter never loads or shows an ad.
 */
public class AdColonyAdapter implements MediationAdapter {
}

/*
 * Holds the context and logger that banner and interstitial adapters share, both set once at
 * construction.
 */
package com.privito.sdk.mediation.nornera;

import android.content.Context;

import com.privito.sdk.mediation.MediationLogger;

abstract class NorneRaMediationAdapter {

    final Context context;
    final MediationLogger mediationLogger;

    NorneRaMediationAdapter(Context context, MediationLogger mediationLogger) {
        this.context = context;
        this.mediationLogger = mediationLogger;
    }
}

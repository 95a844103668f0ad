package com.privito.sdk.nativead;

import com.privito.sdk.mediation.MediationListener;

/**
 * Listener of the self-served native assets adapters (presenter and mediator).
 */
interface NativeAssetsMediationListener extends MediationListener {
}

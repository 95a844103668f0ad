/*
 * Adapter contract for asset-only native ads: it supplies the loaded NativeAssets and attaches
 * impression, click and ad-choice tracking to views the app owns.
 */
package com.privito.sdk.nativead;

import android.view.View;

import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.nativead.model.NativeAssets;

import java.util.Collection;

interface NativeAssetsAdapter extends MediationAdapter {

    void registerView(View containerView);

    void registerViews(Collection<View> clickableViews);

    void unregisterViews();

    void registerAdChoiceView(View adChoiceView);

    NativeAssets getAssets();
}

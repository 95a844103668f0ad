/*
 * Describes a native ad whose assets the caller lays out itself. The caller registers one view for
 * impressions, plus a set of views and an ad-choice view for clicks, and can unregister them. The
 * ad's config tells what was loaded for it.
 */
package com.privito.sdk.nativead;

import android.view.View;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.listeners.NativeAssetsAdCallback;

import java.util.Collection;

/**
 * A native ad handed over as assets; the caller binds them to its own views and registers those.
 */
public interface NativeAssetsAd extends Ad {

    NativeAssetsAdCallback getCallback();

    void setCallback(NativeAssetsAdCallback callback);

    NativeAssetsConfig getConfig();

    void registerViewForImpression(View view);

    void registerViewsForClick(Collection<View> views);

    void registerAdChoiceViewForClick(View view);

    void unregisterViews();

    void destroy();
}

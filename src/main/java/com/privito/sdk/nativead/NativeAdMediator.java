/*
 * Adapts a server-mediated ad to the native-assets interface. When the base class asks for an
 * adapter for a ShowAdCommand, it builds a NativeAdPresenter from the command's native data and
 * callbacks. The view registration, unregistration and asset calls are then forwarded to that
 * presenter. While the inherited adapter field is null, those calls do nothing and getAssets
 * returns null.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.view.View;

import com.privito.sdk.adapter.ServerMediationAdapter;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.nativead.model.NativeAssets;
import com.privito.sdk.network.GetAdLoader;

import java.util.Collection;

class NativeAdMediator extends ServerMediationAdapter implements NativeAssetsAdapter {

    /**
     * Stored only to be passed into each NativeAdPresenter that createNativeAdapter builds,
     * together with adUnitStorage.
     */
    private final NativeAdResourceLoader.Options loaderOptions;
    private final AdUnitStorage adUnitStorage;

    NativeAdMediator(Context context,
                     ServerAdCommand mediationCommand,
                     NativeAdResourceLoader.Options options,
                     GetAdLoader loadable,
                     AdUnitStorage adUnitStorage,
                     NativeAssetsMediationListener mediationListener) {
        super(context, mediationCommand, loadable, mediationListener);
        this.loaderOptions = options;
        this.adUnitStorage = adUnitStorage;
    }

    /**
     * Delegates to createNativeAdapter, so the adapter produced here is a NativeAssetsAdapter; the
     * casts in the forwarding methods below assume the inherited adapter holds such an object.
     */
    @Override
    protected MediationAdapter createAdapter(ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return createNativeAdapter(showAdCommand);
    }

    /**
     * Each forwarding method checks the inherited adapter first, so a call made while it is null
     * has no effect instead of failing.
     */
    @Override
    public void registerView(View view) {
        if (adapter != null) {
            ((NativeAssetsAdapter) adapter).registerView(view);
        }
    }

    @Override
    public void registerViews(Collection<View> views) {
        if (adapter != null) {
            ((NativeAssetsAdapter) adapter).registerViews(views);
        }
    }

    @Override
    public void registerAdChoiceView(View view) {
        if (adapter != null) {
            ((NativeAssetsAdapter) adapter).registerAdChoiceView(view);
        }
    }

    @Override
    public void unregisterViews() {
        if (adapter != null) {
            ((NativeAssetsAdapter) adapter).unregisterViews();
        }
    }

    @Override
    public NativeAssets getAssets() {
        return adapter != null ? ((NativeAssetsAdapter) adapter).getAssets() : null;
    }

    /**
     * Throws InvalidConfigurationException for a command without native data, so a presenter is
     * never built on null data.
     */
    protected NativeAssetsAdapter createNativeAdapter(ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        NativeAdData nativeAdData = showAdCommand.getNativeData();
        if(nativeAdData == null) {
            throw new InvalidConfigurationException("ShowAdCommand has not nativeAdData");
        }
        // The listener is cast to NativeAssetsMediationListener, so the base class must hold the listener
        // passed to the constructor.
        return new NativeAdPresenter(context, showAdCommand.getNativeData(), showAdCommand.getCallbacks(), adUnitStorage, loaderOptions, (NativeAssetsMediationListener) listener);
    }
}

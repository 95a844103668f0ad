/*
 * Native ad that hands raw assets to the app instead of rendering them. The app gets NativeAssets
 * in onAdLoaded and then registers its own views for impression, click and ad-choice tracking
 * through the displayed adapter. Adapters come from NativeAssetsAdapterFactory with a per-command
 * AssetsMediationListener and the config's resource options. Unlike NativeAdImpl, the
 * AdUnitStorage is supplied by the caller, and the base flag is passed as true.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.view.View;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.BaseBannerAd;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.NativeAssetsAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.model.NativeAssets;

import java.util.Collection;

public class NativeAssetsAdImpl extends BaseBannerAd<NativeAssetsAdapter> implements NativeAssetsAd {
    private NativeAssetsAdCallback callback;
    /**
     * Its options are passed to every factory that createMediationAdapter builds.
     */
    private final NativeAssetsConfig config;

    @Override
    protected NativeAssetsAdapter createAdapter(MediationCommand mediationCommand) throws InvalidConfigurationException {
        return createMediationAdapter(mediationCommand);
    }

    NativeAssetsAdImpl(
            Context context,
            String adUnitId,
            NativeAssetsConfig config,
            AdUnitStorage adUnitStorage) {
        super(context, adUnitId, AdType.NATIVE, BannerSize.BANNER_SIZE_INTERSTITIAL, true, adUnitStorage);
        this.config = config;
    }

    @Override
    public NativeAssetsAdCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(NativeAssetsAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public NativeAssetsConfig getConfig() {
        return config;
    }

    /**
     * This and the next three methods need a displayed adapter; called before a load or after a
     * failure, they only log an error and do nothing.
     */
    @Override
    public void registerViewForImpression(View view) {
        if (displayedAdapter != null) {
            displayedAdapter.registerView(view);
        } else {
            Logger.error("Can't registerViewForImpression(). Cause it's not ready. State is " + state);
        }
    }

    @Override
    public void registerViewsForClick(Collection<View> views) {
        if (displayedAdapter != null) {
            displayedAdapter.registerViews(views);
        } else {
            Logger.error("Can't registerViewsForClick(). Cause it's not ready. State is " + state);
        }
    }

    @Override
    public void registerAdChoiceViewForClick(View adChoiceView) {
        if (displayedAdapter != null) {
            displayedAdapter.registerAdChoiceView(adChoiceView);
        } else {
            Logger.error("Can't registerAdChoiceViewForClick(). Cause it's not ready. State is " + state);
        }
    }

    @Override
    public void unregisterViews() {
        if (displayedAdapter != null) {
            displayedAdapter.unregisterViews();
        } else {
            Logger.error("Can't unregisterViews(). Cause it's not ready. State is " + state);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Does nothing without a callback. When there is no displayed adapter or it returns null
     * assets, the load is turned into onAdFailed with ERROR, so onAdLoaded is never handed null
     * assets.
     */
    @Override
    protected void onAdLoaded() {
        if (callback != null) {
            NativeAssets assets = null;
            if (displayedAdapter != null) {
                assets = displayedAdapter.getAssets();
            }

            if (assets != null) {
                callback.onAdLoaded(this, assets);
            } else {
                Logger.error("Failed to load ");
                callback.onAdFailed(this, ResponseStatus.ERROR);
            }
        }
    }

    @Override
    protected void onAdFailed(ResponseStatus status) {
        if (callback != null) {
            callback.onAdFailed(this, status);
        }
    }

    @Override
    protected void onAdOpened() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
    }

    @Override
    protected void onAdClicked() {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    /**
     * Close events are not forwarded to the callback.
     */
    @Override
    protected void onAdClosed() {
    }

    @Override
    public void reloadAd() {
        loadAd();
    }

    /**
     * Each command gets a fresh listener and factory, and the command chooses the build method for
     * its kind; the result is cast to NativeAssetsAdapter.
     */
    protected NativeAssetsAdapter createMediationAdapter(MediationCommand mediationCommand) throws InvalidConfigurationException {
        AssetsMediationListener mediationListener = new AssetsMediationListener(mediationCommand);
        NativeAssetsAdapterFactory factory = new NativeAssetsAdapterFactory(context, adUnitId, config.options, adUnitStorage, mediationListener);
        return (NativeAssetsAdapter) mediationCommand.createAdapter(factory);
    }

    /**
     * Adds no behaviour to the base AdapterListener; it gives that listener the
     * NativeAssetsMediationListener type that the factory and adapters take.
     */
    final class AssetsMediationListener extends BaseBannerAd<NativeAssetsAdapter>.AdapterListener implements NativeAssetsMediationListener {
        private AssetsMediationListener(MediationCommand mediationCommand) {
            super(mediationCommand);
        }
    }
}

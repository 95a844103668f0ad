/*
 * Turns mediation commands into NativeAssetsAdapter instances for NativeAssetsAdImpl. Client
 * commands are always rejected. Show commands need native data and become a NativeAdPresenter,
 * while server commands need request data and a token and become a NativeAdMediator that loads
 * through GetAdLoader. Every rejection is an InvalidConfigurationException, which the caller's
 * createAdapter declares.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.GetAdRequest;
import com.privito.sdk.network.http.HttpClient;

class NativeAssetsAdapterFactory extends MediationAdapterFactory {
    private final Context context;
    private final String adUnitId;
    private final NativeAdResourceLoader.Options options;
    private final AdUnitStorage adUnitStorage;
    private final NativeAssetsAdImpl.AssetsMediationListener listener;

    @Override
    public MediationAdapter build(ClientAdCommand command) throws InvalidConfigurationException {
        return buildNetworkAdapter(command);
    }

    @Override
    public MediationAdapter build(ServerAdCommand command) throws InvalidConfigurationException {
        return buildTokenAdapter(command);
    }

    @Override
    public MediationAdapter build(ShowAdCommand command) throws InvalidConfigurationException {
        return buildNativeAdapter(command);
    }

    NativeAssetsAdapterFactory(
            Context context,
            String adUnitId,
            NativeAdResourceLoader.Options options,
            AdUnitStorage adUnitStorage,
            NativeAssetsAdImpl.AssetsMediationListener listener) {
        this.context = context;
        this.adUnitId  = adUnitId;
        this.options = options;
        this.adUnitStorage = adUnitStorage;
        this.listener  = listener;
    }

    /**
     * Direct network adapters are not built for this ad kind, so every client command fails here.
     */
    public NativeAssetsAdapter buildNetworkAdapter(ClientAdCommand command) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("Not supported in NativeAssetsAd");
    }

    public NativeAssetsAdapter buildNativeAdapter(ShowAdCommand command) throws InvalidConfigurationException {
        NativeAdData nativeAdData = command.getNativeData();
        // A show command without native data is rejected with the same message as client commands.
        if (nativeAdData != null) {
            return new NativeAdPresenter(context, nativeAdData, command.getCallbacks(), adUnitStorage, options, listener);
        } else {
            throw new InvalidConfigurationException("Not supported in NativeAssetsAd");
        }
    }

    public NativeAssetsAdapter buildTokenAdapter(ServerAdCommand command) throws InvalidConfigurationException {
        String requestData = command.getRequestData();
        String mediationToken = command.getMediationToken();
        // Null and empty count the same; for example, an empty token fails even when request data
        // is present.
        if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
            throw new InvalidConfigurationException("Not all mandatory parameters are present");
        }
        // Passes true where NativeAdImpl's token path passes false for the same argument.
        GetAdRequest getAdCall = new GetAdRequest(
                adUnitId, true, AdType.NATIVE, BannerSize.BANNER_SIZE_INTERSTITIAL,
                mediationToken, requestData, adUnitStorage, new HttpClient());
        GetAdLoader loader = new GetAdLoader(context, getAdCall);
        return new NativeAdMediator(context, command, options, loader, adUnitStorage, listener);
    }
}

/*
 * Banner variant of the server-driven mediation flow. The base class fetches an ad command from
 * the server. Once a show-ad command arrives, createAdapter builds a ClientBannerAdapter from its
 * HTML and callback URLs, using the activity, container and size kept here. Impression
 * registration is forwarded to that inner adapter only after it exists.
 */
package com.privito.sdk.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.network.GetAdLoader;

public class ServerBannerAdapter extends ServerMediationAdapter<BannerMediationListener, MediationAdapter> implements BannerMediationAdapter {

    private final Activity activity;
    private final ViewGroup container;
    private final BannerSize bannerSize;

    public ServerBannerAdapter(Activity activity,
                               ViewGroup container,
                               BannerSize bannerSize,
                               ServerAdCommand mediationCommand,
                               GetAdLoader loadable,
                               BannerMediationListener mediationListener) {
        super(activity, mediationCommand, loadable, mediationListener);
        this.activity = activity;
        this.container = container;
        this.bannerSize = bannerSize;
    }

    @Override
    public void registerImpression() {
        // Before a successful server response the inner adapter is null, so an early impression is
        // dropped instead of failing. The cast holds as long as createAdapter keeps returning a
        // ClientBannerAdapter.
        if (adapter != null) {
            ((ClientBannerAdapter) adapter).registerImpression();
        }
    }

    @Override
    protected MediationAdapter createAdapter(ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return createBannerAdapter(showAdCommand);
    }

    /**
     * Being protected, this can be overridden to supply a different ClientBannerAdapter. The base
     * class's listener is passed in, so the inner adapter reports to the same mediation listener.
     */
    protected ClientBannerAdapter createBannerAdapter(ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return new ClientBannerAdapter(activity, container, bannerSize, showAdCommand.getHtml(), showAdCommand.getCallbacks(), listener);
    }
}

/*
 * Interstitial variant of the server-driven mediation flow. The base class loads a command from
 * the server, and on success createAdapter wraps the returned HTML and callback URLs in a
 * ClientInterstitialAdapter for the stored activity. showAd is forwarded to that inner adapter, so
 * it does nothing until loading has produced one.
 */
package com.privito.sdk.adapter;

import android.app.Activity;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.network.GetAdLoader;

public class ServerInterstitialAdapter
        extends ServerMediationAdapter<InterstitialMediationListener, MediationAdapter>
        implements InterstitialMediationAdapter {

    private final Activity activity;

    public ServerInterstitialAdapter(Activity activity,
                                     ServerAdCommand mediationCommand,
                                     GetAdLoader loadable,
                                     InterstitialMediationListener mediationListener) {
        super(activity, mediationCommand, loadable, mediationListener);
        this.activity = activity;
    }

    @Override
    public void showAd() {
        // The cast relies on createAdapter returning a ClientInterstitialAdapter. Calling showAd
        // before the server response has produced an adapter is a silent no-op.
        if (adapter != null) {
            ((ClientInterstitialAdapter) adapter).showAd();
        }
    }

    @Override
    protected MediationAdapter createAdapter(ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return createInterstitialAdapter(showAdCommand);
    }

    /**
     * The base class's listener is passed in, so the inner adapter reports to the same mediation
     * listener.
     */
    protected ClientInterstitialAdapter createInterstitialAdapter(ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return new ClientInterstitialAdapter(activity, showAdCommand.getHtml(), showAdCommand.getCallbacks(), listener);
    }
}

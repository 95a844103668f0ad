/*
 * Adapts a server-mediated video ad to the video mediation interface: createAdapter builds a
 * ServerVideoAdapter from the command's VAST data, the stored activity, the close-button flag and
 * the listener cast to VideoMediationListener, and showAd forwards to that inner adapter, doing
 * nothing while it is null.
 */
package com.privito.sdk.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.privito.sdk.network.GetAdLoader;

public class VideoAdapter extends ServerMediationAdapter implements VideoMediationAdapter {

    private final boolean closeButtonEnabled;
    /**
     * Kept separately so createVideoAdapter can hand it to ServerVideoAdapter.
     */
    @NonNull
    private final Activity activity;

    public VideoAdapter(@NonNull Activity activity,
                 ServerAdCommand command,
                 boolean closeButtonEnabled,
                 GetAdLoader privitoRequest,
                 VideoMediationListener listener) {
        super(activity, command, privitoRequest, listener);
        this.activity = activity;
        this.closeButtonEnabled = closeButtonEnabled;
    }

    @Override
    public void showAd() {
        if (adapter != null) {
            ((ServerVideoAdapter) adapter).showAd();
        }
    }

    @Override
    protected MediationAdapter createAdapter(ShowAdCommand command) throws InvalidConfigurationException {
        return createVideoAdapter(command);
    }

    /**
     * Protected so a subclass can return a different ServerVideoAdapter.
     */
    protected ServerVideoAdapter createVideoAdapter(ShowAdCommand command) throws InvalidConfigurationException {
        return new ServerVideoAdapter(activity, command.getVast(), closeButtonEnabled, (VideoMediationListener) listener);
    }
}

/*
 * Two-stage loader for ads whose content comes from the server. loadAd runs the GetAdLoader on a
 * lazily created Loader, and the Loader.Callback methods receive the outcome. A completed load
 * with OK status and a show-ad command stores that command on the ServerAdCommand, asks the
 * subclass's createAdapter for an inner adapter and starts its load; other outcomes report ERROR.
 * Lifecycle calls are forwarded to the inner adapter once it exists, and the destroyed flag set by
 * invalidateAd silences later loader callbacks.
 */
package com.privito.sdk.adapter;

import android.content.Context;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationListener;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.DoNotDisturbException;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.response.CommandResponse;

import java.io.IOException;

/**
 * Mediation Adapter for server responds
 */
public abstract class ServerMediationAdapter<Listener extends MediationListener, Adapter extends MediationAdapter>
        implements MediationAdapter, Loader.Callback {
    protected final ServerAdCommand command;
    protected final Context context;
    protected final Listener listener;

    /**
     * Held as the base Loadable type; the loadable handed back in onLoadCompleted is cast to
     * GetAdLoader to read the response.
     */
    private final Loader.Loadable loadable;

    private Loader loader;
    /**
     * Set by invalidateAd and never cleared. Each callback that reports to the listener checks it
     * first, so results of any later load are ignored.
     */
    protected boolean destroyed;
    protected Adapter adapter;

    public ServerMediationAdapter(Context context,
                                  ServerAdCommand mediationCommand,
                                  GetAdLoader loadable,
                                  Listener listener) {
        this.context = context;
        this.command = mediationCommand;
        this.loadable = loadable;
        this.listener = listener;
    }

    @Override
    public void onActivityPaused() {
        if (adapter != null) {
            adapter.onActivityPaused();
        }
    }

    @Override
    public void onActivityResumed() {
        if (adapter != null) {
            adapter.onActivityResumed();
        }
    }

    @Override
    public void onActivityDestroyed() {
        // Invalidation runs first, setting destroyed and cancelling any pending load, before the
        // inner adapter is told about destruction.
        invalidateAd();
        if (adapter != null) {
            adapter.onActivityDestroyed();
        }
    }

    @Override
    public void loadAd() {
        final Loader loader = getLoader();
        loader.startLoading(loadable, this);
    }

    @Override
    public void interruptLoadAd() {
        // Guarded so that a second interrupt, or one after invalidation, reports no duplicate
        // failure.
        if (!destroyed) {
            invalidateAd();

            listener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        destroyed = true;
        // Cancelling and dropping the loader means a later getLoader call creates a fresh one.
        if (loader != null) {
            loader.cancelLoading();
            loader = null;
        }
        if (adapter != null) {
            adapter.invalidateAd();
        }
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
        if (!destroyed) {
            listener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException exception) {
        if (!destroyed) {
            // A DoNotDisturbException is logged by message only, while any other IOException is
            // logged with its stack trace. Both cases report ERROR.
            if (exception instanceof DoNotDisturbException) {
                Logger.error(exception.getMessage());
            } else {
                Logger.error(exception.getMessage(), exception);
            }
            listener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        if (!destroyed) {
            CommandResponse response = ((GetAdLoader) loadable).getResponse();
            // A null response, a non-OK status and a missing command all end as ERROR; only a
            // complete OK response reaches startAdapter.
            if (response == null || response.getStatus() != ResponseStatus.OK) {
                listener.onFailedToLoad(AdapterStatus.ERROR);
            } else {
                final ShowAdCommand showAdCommand = response.getCommand();
                if (showAdCommand == null) {
                    listener.onFailedToLoad(AdapterStatus.ERROR);
                } else {
                    startAdapter(showAdCommand);
                }
            }
        }
    }

    void startAdapter(ShowAdCommand showAdCommand) {
        // The show command is recorded on the shared ServerAdCommand before the inner adapter is
        // built, so it stays set even if creation fails.
        command.setShowAdCommand(showAdCommand);
        try {
            adapter = createAdapter(showAdCommand);
        } catch (InvalidConfigurationException e) {
            listener.onFailedToLoad(AdapterStatus.ERROR);
            return;
        }
        // Reached only when creation succeeded, so adapter is non-null here.
        adapter.loadAd();

    }

    Loader getLoader() {
        if (loader == null) {
            // Created lazily and reused for every load until invalidateAd clears it.
            loader = new Loader("Privito_Loader_ServerAdMediation");
        }
        return loader;
    }

    protected abstract Adapter createAdapter(ShowAdCommand showAdCommand) throws InvalidConfigurationException;
}

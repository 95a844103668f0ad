/*
 * Adapts a server-mediated native ad to the native and phased-loading mediation interfaces by
 * forwarding each call to an inner adapter field inherited from ServerMediationAdapter.
 * createAdapter, the superclass hook, builds a ServerNativeAdapter from the command's native data
 * and callbacks plus the video flag, phased listener, native listener and logger stored here. Each
 * forwarding method casts the inner adapter to ServerNativeAdapter and does nothing while it is
 * null, and isVideoAvailable reports false in that case. The phased steps (loadAdResources,
 * checkVideoAvailable, completeLoading) take effect only once the inner adapter exists.
 */
package com.privito.sdk.adapter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.network.GetAdLoader;

public class NativeAdapter extends ServerMediationAdapter implements NativeMediationAdapter, PhasedLoadable {

    /**
     * Fixed at construction; passed to every ServerNativeAdapter built here and returned by
     * isVideoAllowed even when no inner adapter exists.
     */
    private final boolean videoAllowed;
    private final PhasedLoadable.Listener phasedListener;

    private final MediationLogger mediationLogger;

    public NativeAdapter(Context context,
                  ServerAdCommand command,
                  boolean videoAllowed,
                  GetAdLoader privitoRequest,
                  Listener phasedListener,
                  NativeMediationListener listener,
                  MediationLogger mediationLogger) {
        super(context, command, privitoRequest, listener);
        this.mediationLogger = mediationLogger;
        this.videoAllowed = videoAllowed;
        this.phasedListener = phasedListener;
    }

    @Override
    public void renderAdView(@NonNull NativeAdView adView, @NonNull VisibilityChecker visibilityChecker,
                             @NonNull ImpressionOptions options) {
        // Rendering is skipped while no inner adapter exists; the cast assumes it came from
        // createNativeAdapter.
        if (adapter != null) {
            ((ServerNativeAdapter) adapter).renderAdView(adView, visibilityChecker, options);
        }
    }

    @Override
    public void clear() {
        if (adapter != null) {
            ((ServerNativeAdapter) adapter).clear();
        }
    }

    @Override
    protected MediationAdapter createAdapter(ShowAdCommand command) throws InvalidConfigurationException {
        return createNativeAdapter(command);
    }

    /**
     * Protected so a subclass can supply a different ServerNativeAdapter; the stored listener is
     * cast to NativeMediationListener, the type the constructor passes to the superclass.
     */
    protected ServerNativeAdapter createNativeAdapter(ShowAdCommand command) throws InvalidConfigurationException {
        return new ServerNativeAdapter(context, command.getNativeData(), command.getCallbacks(), videoAllowed, phasedListener, (NativeMediationListener) listener, mediationLogger);
    }

    @Override
    public void loadAdResources(@NonNull Listener callback) {
        if (adapter != null) {
            ((ServerNativeAdapter) adapter).loadAdResources(callback);
        }
    }

    @Override
    public void checkVideoAvailable(@NonNull Listener callback) {
        if (adapter != null) {
            ((ServerNativeAdapter) adapter).checkVideoAvailable(callback);
        }
    }

    @Override
    public void completeLoading() {
        if (adapter != null) {
            ((ServerNativeAdapter) adapter).completeLoading();
        }
    }

    @Override
    public int getUniqueId() {
        return 3;
    }

    @Override
    public boolean isVideoAvailable() {
        // Reports false rather than failing when no inner adapter exists yet.
        return adapter != null && ((ServerNativeAdapter) adapter).isVideoAvailable();
    }

    @Override
    public void setVideoAvailable(boolean isAvailable) {
        if (adapter != null) {
            ((ServerNativeAdapter) adapter).setVideoAvailable(isAvailable);
        }
    }

    @Override
    public boolean isVideoAllowed() {
        return videoAllowed;
    }
}

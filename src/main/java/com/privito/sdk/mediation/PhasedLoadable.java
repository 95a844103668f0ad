/*
 * Phases of a native ad load. Resource and video-check results come back through Listener, and
 * video availability is stored alongside whether video is allowed.
 */
package com.privito.sdk.mediation;

/**
 * A native ad loaded in phases: its images first, then (when video is allowed) its VAST video, then
 * the load is completed.
 */
public interface PhasedLoadable {

    void loadAdResources(Listener listener);

    void checkVideoAvailable(Listener listener);

    void completeLoading();

    boolean isVideoAvailable();

    void setVideoAvailable(boolean videoAvailable);

    boolean isVideoAllowed();

    interface Listener {
        void onResourcesLoaded(PhasedLoadable loadable);

        void onVideoChecked(boolean videoAvailable, PhasedLoadable loadable);
    }
}

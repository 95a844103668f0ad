/*
 * Test double for all four mediation listener interfaces: each callback appends a short tag to
 * events, and a failure also keeps its AdapterStatus, so tests can assert what an adapter reported
 * and in what order. Both overloads of show and of clicked record the same tag, so the list can't
 * tell them apart.
 */
package com.privito.sdk.mediation;

import java.util.ArrayList;
import java.util.List;

/** Records what an adapter reports, for every kind of mediation listener. */
class RecordingListener implements BannerMediationListener, InterstitialMediationListener,
        VideoMediationListener, NativeMediationListener {

    final List<String> events = new ArrayList<>();
    AdapterStatus failStatus;

    @Override public void onStartLoad() { events.add("start"); }
    @Override public void onFailedToLoad(AdapterStatus status) { events.add("failed"); failStatus = status; }
    @Override public void onBannerLoaded() { events.add("loaded"); }
    @Override public void onBannerShow() { events.add("show"); }
    @Override public void onBannerShow(List<String> urls) { events.add("show"); }
    @Override public void onBannerClicked() { events.add("clicked"); }
    @Override public void onBannerClicked(List<String> navigateUrls, List<String> resolveUrls) { events.add("clicked"); }
    @Override public void onBannerClose() { events.add("close"); }
    @Override public void onVideoComplete() { events.add("complete"); }

    /**
     * True once the load ended either way; a list holding only "start" is not finished.
     */
    boolean finished() {
        return events.contains("loaded") || events.contains("failed");
    }
}

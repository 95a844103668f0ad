/*
 * loadAd does no fetching or rendering: it only checks that HTML is present and reports success or
 * failure at once. showAd starts MraidActivity with the HTML and makes sure a broadcast receiver
 * exists, and that receiver forwards show, click and hide back to the listener. The invalidated
 * flag, set by interruptLoadAd, invalidateAd or activity destruction, silences all later reports
 * and drops the receiver. The hosting activity's pause and resume are not used, since the ad runs
 * in its own activity.
 */
package com.privito.sdk.adapter;

import android.app.Activity;
import android.text.TextUtils;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mraid.MRAIDBroadcastReceiver;
import com.privito.sdk.mraid.MraidActivity;
import com.privito.sdk.network.response.TrackingUrls;

/**
 * Shows the ad server's own interstitial: its HTML full screen in {@link MraidActivity}, which
 * reports show, click and hide back through {@link MRAIDBroadcastReceiver}. The receiver listens
 * from showAd until the activity hides.
 */
public class ClientInterstitialAdapter implements InterstitialMediationAdapter, MRAIDBroadcastReceiver.Listener {

    private final Activity activity;
    private final String html;
    private final TrackingUrls callbacks;
    private final InterstitialMediationListener listener;

    /**
     * Non-null only from showAd until the ad hides or is invalidated; each path calls unregister
     * before dropping the reference.
     */
    private MRAIDBroadcastReceiver receiver;
    /**
     * Once true it stays true; every later call and broadcast is ignored.
     */
    private boolean invalidated;

    public ClientInterstitialAdapter(Activity activity,
                                     String html,
                                     TrackingUrls callbacks,
                                     InterstitialMediationListener listener) {
        this.activity = activity;
        this.html = html;
        this.callbacks = callbacks;
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        if (invalidated) {
            return;
        }
        listener.onStartLoad();
        if (TextUtils.isEmpty(html)) {
            listener.onFailedToLoad(AdapterStatus.ERROR);
        } else {
            // Reported as loaded as soon as the HTML is non-empty, because nothing has to be
            // fetched.
            listener.onBannerLoaded();
        }
    }

    @Override
    public void showAd() {
        // The emptiness check is repeated because showAd may be called without a successful
        // loadAd.
        if (invalidated || TextUtils.isEmpty(html)) {
            return;
        }
        // Reuses an existing receiver, so a second showAd does not add a second listener.
        if (receiver == null) {
            receiver = new MRAIDBroadcastReceiver(activity, this);
        }
        // The HTML travels to the activity inside the intent.
        activity.startActivity(MraidActivity.buildIntent(activity, html));
    }

    @Override
    public void interruptLoadAd() {
        if (!invalidated) {
            invalidateAd();
            // Only the first interrupt reports a failure, because invalidateAd sets the flag.
            listener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        // Unregistering here means no show, click or hide reaches the listener afterwards.
        invalidated = true;
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    /* MRAIDBroadcastReceiver.Listener */

    @Override
    public void mraidInterstitialShow() {
        if (!invalidated) {
            // The impression is counted when the activity reports it has been shown, not when
            // showAd is called.
            listener.onBannerShow(callbacks.impressionUrls);
        }
    }

    @Override
    public void mraidInterstitialHide() {
        // Only the shown ad listens: the receiver goes with the activity.
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
        // The receiver is dropped even after invalidation, but the close is reported only for a
        // live ad.
        if (!invalidated) {
            listener.onBannerClose();
        }
    }

    @Override
    public void mraidInterstitialClick() {
        if (!invalidated) {
            // The impression URLs are passed along with the click URLs, as the banner adapter
            // does.
            listener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
        }
    }
}

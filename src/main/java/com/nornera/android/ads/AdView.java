/*
 * Shows one display ad at a time in a frame layout. loadAd asks AdRequester for an ad of the
 * view's type, and the answer, always posted to the main thread, is shown through HtmlAdView in a
 * web view that ViewTracking follows. Each load gets a new loadId, so only the latest request's
 * answer is shown or reported, and destroy stops all later loads. A load asked for while detached
 * can wait for onAttachedToWindow, and resume and pause forward the host's lifecycle to the web
 * view.
 */
package com.nornera.android.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.nornera.android.ads.private_.AdRequester;
import com.nornera.android.ads.private_.DisplayAdvertisement;
import com.nornera.android.ads.private_.HtmlAdView;
import com.nornera.android.ads.private_.ViewTracking;
import com.nornera.android.ads.views.NorneRaWebView;

/**
 * A banner: loads a display ad of its type from the ad server and shows it. Its impression is
 * logged once the ad has been viewable long enough.
 */
public class AdView extends FrameLayout {

    /**
     * Server ad type sent with each request; change it before loadAd, since a running load keeps
     * the type it was started with.
     */
    private AdType type = AdType.DISPLAY_BANNER_SMALL;
    private boolean loadOnAttach = true;
    private AdViewListener adListener;
    /**
     * Only the latest request asked for while detached is kept; it is cleared once a load starts
     * or the view is destroyed.
     */
    private AdRequest pendingRequest;
    private NorneRaWebView webView;
    private DisplayAdvertisement ad;
    private ViewTracking viewTracking;
    /**
     * Counts loads, so that the answer to a superseded or destroyed load is dropped.
     */
    private int loadId;
    private boolean destroyed;
    /**
     * Set only by pause(true), so resume resumes the timers only after this view paused them.
     */
    private boolean timersPaused;

    public AdView(Context context) {
        super(context);
    }

    public void setType(AdType type) {
        this.type = type;
    }

    /**
     * @param loadOnAttach True (the default) to defer a load asked for while detached until the
     * view is attached to a window.
     */
    public void setLoadOnAttach(boolean loadOnAttach) {
        this.loadOnAttach = loadOnAttach;
    }

    public void setAdListener(AdViewListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        // Defers rather than loads: onAttachedToWindow calls loadAd again with the saved request.
        if (loadOnAttach && !isAttachedToWindow()) {
            pendingRequest = request;
            return;
        }
        pendingRequest = null;
        // Callbacks compare against this id. With loads 1 and 2 in flight, only the answer to load
        // 2 is shown or reported.
        final int id = ++loadId;
        AdRequester.request(getContext(), request, type, new AdRequester.Listener<DisplayAdvertisement>() {
            @Override
            public void onAdLoaded(DisplayAdvertisement loaded) {
                // Dropped when superseded or destroyed; a dropped failure is not reported either.
                if (id == loadId && !destroyed) {
                    show(loaded);
                }
            }

            @Override
            public void onAdFailed(AdError error) {
                if (id == loadId && !destroyed && adListener != null) {
                    adListener.onAdError(AdView.this, error);
                }
            }
        });
    }

    private void show(DisplayAdvertisement loaded) {
        // Stops tracking the previous ad and destroys its web view before the new one is added.
        clearAd();
        ad = loaded;
        webView = HtmlAdView.show(this, loaded, new HtmlAdView.ClickListener() {
            @Override
            public void onLeftApplication() {
                if (adListener != null) {
                    adListener.onAdLeftApplication(AdView.this);
                }
            }
        });
        // One tracker serves every ad shown in this view until destroy releases it.
        if (viewTracking == null) {
            viewTracking = new ViewTracking();
        }
        viewTracking.startTracking(loaded, webView);
        if (adListener != null) {
            adListener.onAdViewReady(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching with nothing pending loads nothing.
        if (pendingRequest != null) {
            loadAd(pendingRequest);
        }
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
            if (timersPaused) {
                webView.resumeTimers();
                timersPaused = false;
            }
        }
    }

    /**
     * @param pauseTimers True to also pause the JavaScript timers of every web view of the app.
     */
    public void pause(boolean pauseTimers) {
        if (webView != null) {
            webView.onPause();
            if (pauseTimers) {
                webView.pauseTimers();
                timersPaused = true;
            }
        }
    }

    public void destroy() {
        // Set first so any answer still in flight is dropped by the callbacks' check, and later
        // loadAd calls return at once.
        destroyed = true;
        pendingRequest = null;
        clearAd();
        if (viewTracking != null) {
            viewTracking.release();
            viewTracking = null;
        }
        // Cleared last, so no callback reaches the host after destroy.
        adListener = null;
    }

    private void clearAd() {
        // Tracking stops while the ad is still known; ad is then cleared even when no tracker
        // exists.
        if (ad != null && viewTracking != null) {
            viewTracking.stopTracking(ad);
        }
        ad = null;
        if (webView != null) {
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}

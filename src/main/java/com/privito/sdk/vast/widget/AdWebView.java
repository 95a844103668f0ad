/*
 * Builds a JavaScript-enabled, transparent WebView for ad markup. It has no scroll bars, loads
 * nothing from files or content providers, suppresses JavaScript dialogs and does not follow link
 * navigation. Taps are recognised by a small touch state machine in ClickTouchListener that runs
 * alongside the WebView's own touch handling. It reports a click only for a press that neither
 * moved nor was interrupted. A listener set through setOnVastClickListener takes that click;
 * without one, the view's ordinary click handling runs.
 */
package com.privito.sdk.vast.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdWebView extends WebView {

    private final ClickTouchListener touchListener;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(11)
    public AdWebView(final Context context) {
        // The application context is used, so the view keeps no reference to the Context passed
        // in, such as an Activity.
        super(context.getApplicationContext());

        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setBackgroundColor(Color.TRANSPARENT);
        setFocusableInTouchMode(false);
        setWebChromeClient(new DialogBlockingChromeClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);

        if (Build.VERSION.SDK_INT >= 11) {
            getSettings().setAllowContentAccess(false);
            // Hardware layers are used from API 19 on and software layers on API 11 to 18.
            setLayerType(Build.VERSION.SDK_INT >= 19 ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);

            if (Build.VERSION.SDK_INT >= 16) {
                getSettings().setAllowFileAccessFromFileURLs(false);
                getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
        }

        touchListener = new ClickTouchListener();
        setOnTouchListener(touchListener);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL is handled here, and nothing else is
                // done with it, so links and redirects inside the page are never loaded.
                return true;
            }
        });
    }

    public void loadHtml(String html) {
        loadData(html, "text/html", "utf-8");
    }

    public void setOnVastClickListener(OnClickListener clickListener) {
        touchListener.setClickListener(clickListener);
    }

    /**
     * Touch states are 0 idle, 1 pressed, 2 moving and 3 dropped. Every branch but a plain click
     * returns false, so the WebView still receives each event.
     */
    static class ClickTouchListener implements OnTouchListener {

        private float downX;
        private float downY;
        private int touchState;
        private OnClickListener clickListener;

        private ClickTouchListener() {
        }
        void setClickListener(OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    // A second down that arrives before the gesture has ended drops that gesture.
                    touchState = touchState == 0 ? 1 : 3;// 1 - down, 3 - dropped
                    return false;

                case MotionEvent.ACTION_MOVE:
                    final float diffX = event.getX() - downX;
                    final float diffY = event.getY() - downY;
                    final double radius = Math.sqrt(diffX * diffX + diffY * diffY);
                    // Moves within 5 pixels of the down point are ignored. A press at (10,10)
                    // moved to (12,13) has a radius of about 3.6 and stays a click, while a move
                    // to (13,14) has a radius of 5 and becomes a move.
                    if (radius < 5.) {
                        return false;
                    }

                    // Only a pressed or already moving gesture becomes a move; a dropped one stays
                    // dropped.
                    if (touchState != 1 && touchState != 2) {
                        touchState = 3;
                    } else {
                        touchState = 2;// 2 - moving
                    }
                    return false;

                case MotionEvent.ACTION_UP:
                    // Only a plain down (state 1) ends as a click; moved or dropped gestures are
                    // suppressed.
                    if (touchState == 1) {
                        touchState = 0;
                        // A VAST click listener replaces performClick, so a view OnClickListener
                        // is not called while one is set.
                        if (clickListener != null) {
                            clickListener.onClick(v);
                            return false;
                        }
                        return v.performClick();
                    }
                    touchState = 0;
                    return false;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture gets no up, so the next down starts afresh.
                    touchState = 0;
                    return false;

                default:
                    // Any other action, such as a second finger, drops the gesture until the next
                    // up.
                    touchState = 3;
                    return false;
            }
        }

    }
}

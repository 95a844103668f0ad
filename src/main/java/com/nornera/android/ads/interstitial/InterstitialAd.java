package com.nornera.android.ads.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.R;
import com.nornera.android.ads.private_.AdRequester;
import com.nornera.android.ads.private_.DisplayAdvertisement;
import com.nornera.android.ads.private_.HtmlAdView;
import com.nornera.android.ads.private_.ViewTracking;
import com.nornera.android.ads.views.NorneRaWebView;

/**
 * A full-screen display ad: loadAd fetches it, show() shows it over the activity until the user
 * closes it.
 */
public class InterstitialAd {

    private final Context context;
    private InterstitialAdListener listener;
    private DisplayAdvertisement ad;
    private Dialog dialog;
    private ViewTracking viewTracking;
    private int loadId;

    /**
     * @param context An activity: the ad is shown over it.
     */
    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final int id = ++loadId;
        AdRequester.request(context, request, AdType.DISPLAY_INTERSTITIAL, new AdRequester.Listener<DisplayAdvertisement>() {
            @Override
            public void onAdLoaded(DisplayAdvertisement loaded) {
                if (id == loadId) {
                    ad = loaded;
                    if (listener != null) {
                        listener.onAdReady(InterstitialAd.this);
                    }
                }
            }

            @Override
            public void onAdFailed(AdError error) {
                if (id == loadId && listener != null) {
                    listener.onAdError(InterstitialAd.this, error);
                }
            }
        });
    }

    /**
     * @return True once an ad is loaded and not yet shown.
     */
    public boolean isLoaded() {
        return ad != null;
    }

    /**
     * Shows the loaded ad; does nothing when none is loaded. An ad is shown once.
     */
    public void show() {
        if (ad == null || dialog != null) {
            return;
        }
        final DisplayAdvertisement shown = ad;
        ad = null;
        FrameLayout content = new FrameLayout(context);
        content.setBackgroundColor(Color.BLACK);
        final NorneRaWebView webView = HtmlAdView.show(content, shown, new HtmlAdView.ClickListener() {
            @Override
            public void onLeftApplication() {
                if (listener != null) {
                    listener.onAdLeftApplication(InterstitialAd.this);
                }
            }
        });
        Button close = new Button(context);
        close.setText(R.string.mediation_ad_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        content.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(content);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                viewTracking.release();
                viewTracking = null;
                webView.destroy();
                dialog = null;
                if (listener != null) {
                    listener.onAdClosed(InterstitialAd.this);
                }
            }
        });
        dialog.show();
        viewTracking = new ViewTracking();
        viewTracking.startTracking(shown, webView);
        if (listener != null) {
            listener.onAdOpened(this);
        }
    }
}

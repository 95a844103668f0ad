/*
 * Full-screen activity that shows one piece of MRAID HTML passed in its start intent and reports
 * its lifecycle as local broadcasts. It sends show when the ad expands, click when a link opens
 * the browser popup, and hide when the ad closes, back is pressed, the HTML is missing or the
 * browser popup is dismissed. Activity pause, resume and destroy are forwarded to the MRAIDView,
 * and destroying the activity also closes any browser popup. Most native feature requests are
 * ignored.
 */
package com.privito.sdk.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class MraidActivity extends Activity implements MRAIDNativeFeatureListener, MRAIDViewListener {

    private static final String EXTRA_HTML = "html";

    public static Intent buildIntent(Context context, String html) {
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context such as
        // the application.
        return new Intent(context, MraidActivity.class)
                .putExtra(EXTRA_HTML, html)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private MRAIDView mraidView;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String html = getIntent().getStringExtra(EXTRA_HTML);
        // Without HTML the activity reports hide, so a listener sees the same event as for a
        // normal close, then finishes; mraidView stays null, which the lifecycle methods check.
        if (html == null) {
            MRAIDBroadcastReceiver.broadcastHide(this);
            finish();
        } else {
            mraidView = new MRAIDView(this, null, html, this, this, true);
            setContentView(mraidView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mraidView != null)
            mraidView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mraidView != null)
            mraidView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is destroyed before the popup is closed; closing a showing popup runs its
        // dismiss listener, which broadcasts hide and calls finish again.
        if (mraidView != null)
            mraidView.destroy();
        WebViewPopup.close();
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity through the default handling and also reports hide.
        super.onBackPressed();
        MRAIDBroadcastReceiver.broadcastHide(this);
    }

    @Override
    public void mraidViewLoaded(MRAIDView mraidView) {
        // empty.
    }

    @Override
    public void mraidViewExpand(MRAIDView mraidView) {
        // Events from any other MRAIDView are ignored.
        if (mraidView == this.mraidView)
            MRAIDBroadcastReceiver.broadcastShow(this);
    }

    @Override
    public void mraidViewClose(MRAIDView mraidView) {
        if (mraidView == this.mraidView) {
            MRAIDBroadcastReceiver.broadcastHide(this);
            finish();
        }
    }

    @Override
    public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
        // Every resize request is accepted, whatever the size and offsets.
        return true;
    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {
        // empty.
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        // empty.
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
        // empty.
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        // Dismissing the browser popup reports hide and finishes this activity. The click is
        // broadcast right away, before any page has loaded.
        WebViewPopup.show(this, url, null, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MRAIDBroadcastReceiver.broadcastHide(MraidActivity.this);
                finish();
            }
        });
        MRAIDBroadcastReceiver.broadcastClick(this);
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        // empty.
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
        // empty.
    }

}

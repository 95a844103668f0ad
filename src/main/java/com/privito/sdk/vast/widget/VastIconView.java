/*
 * Shows a VAST icon's HTML in an AdWebView that starts hidden, sized from the icon model in
 * density-independent units. The icon is revealed once playback reaches its offset. bind loads the
 * markup and sets the offset and the click handling; startPolling then checks a weakly held player
 * once a second on the main thread. A tap arrives through the inherited touch handling's
 * performClick and passes the icon's click-through URL to the callback.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.vast.R;
import com.privito.sdk.vast.domain.IconModel;
import com.privito.sdk.vast.domain.VastModel;

import java.lang.ref.WeakReference;

public class VastIconView extends AdWebView {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Integer durationMs;
    private Runnable pollTask;
    private WeakReference<MediaPlayerWrapper> mediaPlayerRef;

    public VastIconView(Context context) {
        super(context);
        setId(R.id.amp_vast_icon);
        setVisibility(View.GONE);
    }

    void startPolling() {
        stopPolling();

        // Keeps the icon hidden until playback reaches the icon's offset, re-checking every second
        pollTask = new Runnable() {
            @Override
            public void run() {
                // With no offset, nothing changes; an offset of 0 or less shows the icon at once.
                // Without a player the loop ends and the icon stays as it was. With an offset of
                // 5000 and a position of 3200, the icon stays hidden and is checked again after
                // 1000 ms; at 5100 it becomes visible and the loop ends.
                if (durationMs != null) {
                    if (durationMs > 0) {
                        final Integer position = getCurrentPosition();
                        if (position == null) {
                            return;
                        }
                        if (position < durationMs) {
                            setVisibility(GONE);
                            mainHandler.postDelayed(pollTask, 1000);
                            return;
                        }
                    }
                    setVisibility(VISIBLE);
                }
            }
        };
        // The first check runs synchronously on the calling thread.
        pollTask.run();
    }

    void bind(VastModel vastModel, IconClickCallback iconClickCallback) {
        final IconModel iconModel = vastModel.iconModel;
        // Without an icon model the offset stays null, so polling never makes the icon visible.
        if (iconModel != null) {
            durationMs = vastModel.iconModel.offset;

            // A click listener is set only when there is a non-empty click-through URL and a
            // callback.
            if (!TextUtils.isEmpty(iconModel.clickThroughUrl) && iconClickCallback != null) {
                setOnClickListener(new IconClickListener(iconModel.clickThroughUrl, iconClickCallback));
            }

            final float scale = getResources().getDisplayMetrics().density;
            // Layout params must already be set, since they are read and changed in place. For
            // example, a width of 60 at density 2.0 becomes 120 pixels.
            final ViewGroup.LayoutParams params = getLayoutParams();
            params.height = Math.round(iconModel.height * scale);
            params.width = Math.round(iconModel.width * scale);

            loadHtml(iconModel.html);
        }
    }

    void stopPolling() {
        if (pollTask != null) {
            mainHandler.removeCallbacks(pollTask);
            pollTask = null;
        }
    }

    void hide() {
        setVisibility(GONE);
    }

    private Integer getCurrentPosition() {
        final MediaPlayerWrapper mediaPlayer = mediaPlayerRef != null ? mediaPlayerRef.get() : null;
        return mediaPlayer == null ? null : mediaPlayer.getCurrentPosition();
    }

    public void setMediaPlayer(MediaPlayerWrapper mediaPlayer) {
        mediaPlayerRef = new WeakReference<>(mediaPlayer);
    }

    static final class IconClickListener implements OnClickListener {

        private final String url;
        private final IconClickCallback callback;

        private IconClickListener(String url, IconClickCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public final void onClick(View v) {
            callback.onIconClick(url);
        }
    }

    interface IconClickCallback {

        void onIconClick(String url);
    }
}

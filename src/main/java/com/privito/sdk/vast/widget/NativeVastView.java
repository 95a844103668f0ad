/*
 * Plays a model's media in a full-size TextureView with a VastIconView on top, driving a
 * MediaPlayerWrapper it owns. setVast resets state, binds the model to the tracking helper and the
 * icon, and prepares the player. Player callbacks then move the view through started and
 * completed, firing tracking and listener calls. The host must forward onPause and onResume and
 * call clear to release the player. The surface may arrive before or after the player, so both
 * paths attach it.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.privito.sdk.R;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.util.Category;
import com.privito.sdk.vast.util.VASTLog;

import java.io.IOException;

/**
 * Plays the video of a VAST model in place (native ads, and the full-screen video ad): fires its
 * impression, progress, pause/resume and completion tracking, shows its icon, and reports start,
 * click, completion and errors to its listener.
 */
public class NativeVastView extends FrameLayout implements
        TextureView.SurfaceTextureListener, MediaPlayerWrapper.PlayerListener, View.OnClickListener,
        VastIconView.IconClickCallback {

    private final TextureView textureView;
    private final VastIconView iconView;
    /**
     * Created once and reused across setVast calls; setModel and setMediaPlayer rebind it to the
     * current model and player.
     */
    private final TrackingEvents tracking = new TrackingEvents();

    private MediaPlayerWrapper player;
    private VastModel vastModel;
    private Listener listener;
    /**
     * started, completed and paused guard the lifecycle so that start, pause, resume and
     * completion tracking each fire once per transition; setVast resets all three.
     */
    private boolean started;
    private boolean completed;
    private boolean paused;

    public NativeVastView(Context context) {
        this(context, null);
    }

    public NativeVastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setId(R.id.amp_vast_native_view);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        iconView = new VastIconView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        setOnClickListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts preparing the model's video (the cached file when it is loaded); it plays as soon as
     * it is ready.
     */
    public void setVast(VastModel vastModel) {
        // Releasing the previous player first keeps callbacks from an old video from reaching this
        // view.
        clearPlayer();
        this.vastModel = vastModel;
        started = false;
        completed = false;
        paused = false;
        // The error is reported after the reset, so a failed setVast leaves no player and all
        // flags false.
        if (vastModel == null || vastModel.mediaModel == null) {
            notifyError();
            return;
        }
        tracking.setModel(vastModel);
        iconView.bind(vastModel, this);
        player = new MediaPlayerWrapper();
        player.setListener(this);
        tracking.setMediaPlayer(player);
        iconView.setMediaPlayer(player);
        // When the texture is not ready yet, onSurfaceTextureAvailable attaches it later.
        if (textureView.isAvailable()) {
            player.setSurfaceTexture(textureView.getSurfaceTexture());
        }
        try {
            player.setDataSource(getContext(), Uri.parse(vastModel.mediaModel.getPlaybackUri()));
            player.prepare();
        } catch (IOException | RuntimeException e) {
            VASTLog.e("VAST: can't play " + vastModel.mediaModel.mediaUrl + ": " + e.getMessage());
            notifyError();
        }
    }

    public void onPause() {
        // Only a video that has started, has not completed and is not already paused is paused, so
        // a second onPause is ignored.
        if (player != null && started && !completed && !paused) {
            paused = true;
            player.pause();
            tracking.stopProgressTracking();
            tracking.trackPause();
        }
    }

    public void onResume() {
        // Resumes only what onPause paused, so onResume before the video has started does nothing.
        if (player != null && paused && !completed) {
            paused = false;
            player.start();
            tracking.trackResume();
            tracking.startProgressTracking();
        }
    }

    /**
     * Stops playback for good and drops the listener.
     */
    public void clear() {
        listener = null;
        clearPlayer();
    }

    private void clearPlayer() {
        tracking.stopProgressTracking();
        iconView.stopPolling();
        if (player != null) {
            // Listeners are detached before release so the released player cannot call back into
            // this view.
            player.detachListeners();
            player.release();
            player = null;
        }
    }

    boolean isCompleted() {
        return completed;
    }

    private void notifyError() {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onVideoPrepared() {
        // Guards against a prepared callback after clearPlayer and against a repeated one, so
        // impressions fire only once per setVast.
        if (player == null || started) {
            return;
        }
        started = true;
        Category.fireUrls(vastModel.impressionUrls);
        tracking.trackStart();
        tracking.startProgressTracking();
        iconView.startPolling();
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // A repeated completion callback is ignored, so the played tracking and onCompleted happen
        // once.
        if (completed) {
            return;
        }
        completed = true;
        tracking.stopProgressTracking();
        tracking.trackPlayed();
        iconView.hide();
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public void onError(int what, int extra) {
        // A playback error does not set completed; progress tracking stops and the listener is
        // told.
        tracking.stopProgressTracking();
        VASTLog.e("VAST: playback error " + what + "/" + extra);
        notifyError();
    }

    @Override
    public void onClick(View v) {
        if (vastModel != null) {
            // Click tracking fires on every click, not only the first.
            Category.fireUrls(vastModel.clickTrackingUrls);
        }
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void onIconClick(String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that may not be an
            // Activity; when no app handles the URL, the failure is only logged.
            getContext().startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException e) {
            VASTLog.w("VAST: no app for " + url);
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
    }

    @Override
    public void onInfo(int what) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (player != null) {
            player.setSurfaceTexture(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            player.setSurfaceTexture(null);
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public interface Listener {
        void onStarted();

        void onError();

        void onClick();

        void onCompleted();
    }
}

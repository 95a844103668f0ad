/*
 * Wraps an Android MediaPlayer, mirrors its playback state in an enum and forwards player
 * callbacks to one PlayerListener. The state reference doubles as the lock for the calls that
 * change or read that state, so each state is recorded together with the player call that produced
 * it. Callers set a data source and then call prepare; when preparation finishes, the wrapper
 * posts onVideoPrepared to the main thread and starts playback itself. Every callback except
 * onPrepared requires the main thread and throws otherwise. isPlaying and getCurrentPosition turn
 * player exceptions into false and 0.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import static com.privito.sdk.vast.widget.MediaPlayerWrapper.PlayerState.END;
import static com.privito.sdk.vast.widget.MediaPlayerWrapper.PlayerState.ERROR;
import static com.privito.sdk.vast.widget.MediaPlayerWrapper.PlayerState.IDLE;
import static com.privito.sdk.vast.widget.MediaPlayerWrapper.PlayerState.PAUSED;
import static com.privito.sdk.vast.widget.MediaPlayerWrapper.PlayerState.PLAYBACK_COMPLETED;
import static com.privito.sdk.vast.widget.MediaPlayerWrapper.PlayerState.STARTED;
import static com.privito.sdk.vast.widget.MediaPlayerWrapper.PlayerState.STOPPED;

class MediaPlayerWrapper implements
        OnBufferingUpdateListener,
        OnCompletionListener,
        OnPreparedListener,
        OnVideoSizeChangedListener,
        OnErrorListener,
        OnInfoListener {

    private final Handler handler;

    /**
     * Starts as IDLE and is updated after each player call that returns normally; it is also the
     * monitor for the synchronized blocks.
     */
    private final AtomicReference<PlayerState> state = new AtomicReference<>();
    private final MediaPlayer player;
    private PlayerListener listener;
    /**
     * Holds the last Surface created by setSurfaceTexture; a null texture detaches the video
     * output but leaves this field as it was.
     */
    private Surface surface;

    MediaPlayerWrapper() {
        // The Handler on the main looper is used to deliver onVideoPrepared.
        this(new MediaPlayer(), new Handler(Looper.getMainLooper()));
    }

    private MediaPlayerWrapper(MediaPlayer player, Handler handler) {
        this.player = player;
        this.handler = handler;

        state.set(IDLE);
        this.player.setOnVideoSizeChangedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnBufferingUpdateListener(this);
        this.player.setOnInfoListener(this);
        this.player.setOnPreparedListener(this);
        this.player.setScreenOnWhilePlaying(true);
    }

    private static void checkMainThread() {
        // The calling thread is compared with the main looper's thread, and any other thread
        // causes a RuntimeException.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Method call should happen from the main thread");
        }
    }

    public void prepare() {
        synchronized (state) {
            // Preparation runs asynchronously; when it completes, onPrepared is called, and it
            // starts playback.
            player.prepareAsync();
        }
    }

    void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void seekTo(int msec) {
        synchronized (state) {
            player.seekTo(msec);
        }
    }

    void setDataSource(Context context, Uri uri) throws IOException {
        synchronized (state) {
            // A player that has been used before is reset first, because MediaPlayer accepts a
            // data source only in its idle state.
            if (state.get() != IDLE) {
                player.reset();
            }

            player.setDataSource(context, uri);
            state.set(PlayerState.INITIALIZED);
        }
    }

    void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (surfaceTexture != null) {
            surface = new Surface(surfaceTexture);
            player.setSurface(surface);
        } else {
            player.setSurface(null);
        }
    }

    void setSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener) {
        player.setOnSeekCompleteListener(onSeekCompleteListener);
    }

    void setDisplay(SurfaceHolder sh) {
        player.setDisplay(sh);
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void start() {
        synchronized (state) {
            player.start();
            // The state is set only after player.start returns; if the call throws, the recorded
            // state stays unchanged. stop, pause, release and reset follow the same rule.
            state.set(STARTED);
        }
    }

    void stop() {
        synchronized (state) {
            player.stop();
            state.set(STOPPED);
        }
    }

    public void pause() {
        synchronized (state) {
            player.pause();
            state.set(PAUSED);
        }
    }

    public void release() {
        synchronized (state) {
            player.release();
            state.set(END);
        }
    }

    void reset() {
        synchronized (state) {
            player.reset();
            state.set(IDLE);
        }
    }

    public boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (IllegalStateException ignore) {
            return false;
        }
    }

    public int getCurrentPosition() {
        try {
            return player.getCurrentPosition();
        } catch (Exception ignore) {
            return 0;
        }
    }

    public int getDuration() {
        synchronized (state) {
            final PlayerState st = state.get();
            // Duration is read only in states where media has been prepared, or in ERROR. In IDLE,
            // INITIALIZED, PREPARING or END it returns 0 without touching the player, and an
            // exception also yields 0.
            switch (st) {
                case ERROR:
                case PREPARED:
                case STARTED:
                case PAUSED:
                case STOPPED:
                case PLAYBACK_COMPLETED:
                    try {
                        return player.getDuration();
                    } catch (Exception ignore) {
                        return 0;
                    }
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case END:
                default:
                    return 0;
            }
        }
    }

    void detachListeners() {
        synchronized (state) {
            // Clearing every callback, including the seek listener, stops further events from
            // reaching this wrapper and its listener.
            player.setOnVideoSizeChangedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnInfoListener(null);
            player.setOnPreparedListener(null);
            player.setOnSeekCompleteListener(null);
        }
    }

    PlayerState getState() {
        synchronized (state) {
            return state.get();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        checkMainThread();
        if (listener != null) {
            listener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        checkMainThread();
        synchronized (state) {
            // The state is set before the listener runs, so a listener that reads getState sees
            // PLAYBACK_COMPLETED.
            state.set(PLAYBACK_COMPLETED);
        }
        if (listener != null) {
            listener.onPlaybackCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, int extra) {
        checkMainThread();
        synchronized (state) {
            state.set(ERROR);
        }
        // Only server-died and unknown errors reach the listener; other codes only set ERROR.
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            if (listener != null) {
                listener.onError(what, extra);
            }
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        checkMainThread();
        if (listener != null) {
            listener.onInfo(what);
        }
        // Returning false reports the info event as not handled here.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // PREPARED is recorded and then replaced by STARTED in start. Because onVideoPrepared is
        // posted, it runs after start when this callback is on the main thread.
        state.set(PlayerState.PREPARED);
        if (listener != null) {
            handler.post(new VideoPreparedNotifier(listener));
        }
        start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        checkMainThread();
        if (listener != null) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    public interface PlayerListener {

        void onBufferingUpdate(int percent);

        void onInfo(int what);

        void onVideoPrepared();

        void onVideoSizeChanged(int width, int height);

        void onPlaybackCompleted();

        void onError(int what, int extra);
    }

    /**
     * Mirrors MediaPlayer's lifecycle states; getDuration uses them to decide whether the player
     * may be queried.
     */
    enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END,
        ERROR
    }

    /**
     * Captures the listener at posting time, so a later setListener call does not change which
     * listener is told.
     */
    static class VideoPreparedNotifier implements Runnable {

        private final MediaPlayerWrapper.PlayerListener listener;

        private VideoPreparedNotifier(MediaPlayerWrapper.PlayerListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onVideoPrepared();
        }
    }
}

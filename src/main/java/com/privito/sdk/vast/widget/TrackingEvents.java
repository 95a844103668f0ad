/*
 * Fires tracking URLs for a VAST ad's playback events, each tracking entry at most once. The model
 * supplies the entries and the media URL, and a weakly held player supplies the current position
 * and duration. Each track call passes a numeric event type to fireEvent, which picks the
 * untracked entries of that type, fills their URL macros and hands the URLs to Category.fireUrls.
 * startProgressTracking runs a main-thread loop every 250 ms that fires progress events and the
 * four quartile events in order, until all quartiles have fired.
 */
package com.privito.sdk.vast.widget;

import android.os.Handler;
import android.os.Looper;

import com.privito.sdk.vast.domain.MacroUrlBuilder;
import com.privito.sdk.vast.domain.TrackingEvent;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.util.Category;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TrackingEvents {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String mediaUrl;
    private List<TrackingEvent> trackings = Collections.emptyList();
    /**
     * Set once by trackPlayed; after that it blocks further played, muted and unmuted events and
     * keeps new progress loops from starting.
     */
    private boolean completed;
    /**
     * Index of the next quartile event to fire, from 0 to 4. It is never reset, so a restarted
     * loop continues where the last one stopped.
     */
    private int quartile;
    private Runnable progressTask;
    /**
     * Held weakly so the tracker does not keep the player alive; once the player is collected,
     * position and duration read as null.
     */
    private WeakReference<MediaPlayerWrapper> playerRef;

    private List<String> collectUrls(int eventType, Integer duration, Integer position) {
        final List<String> result = new ArrayList<>();
        for (TrackingEvent tracking: trackings) {
            // An entry is skipped if its type differs, if it has already fired, or if duration and
            // position are both known and isReachedAt rejects them. With no player both values are
            // null, so every untracked entry of the type fires.
            if (tracking.eventType != eventType
                    || tracking.isTracked()
                    || (duration != null
                    && position != null
                    && !tracking.isReachedAt(duration, position))) {
                continue;
            }

            final String url = MacroUrlBuilder.forUrl(tracking.url)
                    .setPosition(position)
                    .setAssetUrl(mediaUrl)
                    .build();

            result.add(url);
            // Setting this flag is what limits each entry to a single firing across all calls.
            tracking.tracked = true;
        }
        return result;
    }

    void trackStart() {
        fireEvent(1);
    }

    private Integer getPosition() {
        final MediaPlayerWrapper player = playerRef == null ? null : playerRef.get();
        return player == null ? null : player.getCurrentPosition();
    }

    private Integer getDuration() {
        final MediaPlayerWrapper player = playerRef == null ? null : playerRef.get();
        return player == null ? null : player.getDuration();
    }

    public void fireEvent(int eventType) {
        Category.fireUrls(collectUrls(eventType, getDuration(), getPosition()));
    }

    void setModel(VastModel vastModel) {
        // Without a media model, the previous media URL is kept.
        if (vastModel.mediaModel != null) {
            mediaUrl = vastModel.mediaModel.mediaUrl;
        }
        // Wraps the model's list in a read-only view; the entries themselves are still changed
        // when their tracked flag is set.
        trackings = Collections.unmodifiableList(vastModel.trackings);
    }

    void setMediaPlayer(MediaPlayerWrapper mediaPlayer) {
        playerRef = new WeakReference<>(mediaPlayer);
    }

    void trackPause() {
        fireEvent(2);
    }

    void trackResume() {
        fireEvent(3);
    }

    void trackStop() {
        fireEvent(5);
    }

    void trackSkip() {
        fireEvent(6);
    }

    void trackClose() {
        fireEvent(19);
    }

    void trackPlayed() {
        if (!completed) {
            completed = true;
            fireEvent(12);
        }
    }

    void trackMuted() {
        if (!completed) {
            fireEvent(13);
        }
    }

    void trackUnmuted() {
        if (!completed) {
            fireEvent(14);
        }
    }

    void trackFullscreen() {
        fireEvent(15);
    }

    void trackExitFullscreen() {
        fireEvent(16);
    }

    void trackCollapse() {
        fireEvent(18);
    }

    void startProgressTracking() {
        // Cancelling first ensures that only one loop is posting at a time.
        stopProgressTracking();

        if (!completed) {
            progressTask = new Runnable() {

                // Fires the next quartile event once playback passes the next 25% step
                private void checkQuartile(Integer duration, Integer position) {
                    if (duration != null
                            && position != null
                            && duration > 0
                            && position > 0) {
                        // Compares an integer percentage with the next 25% step. With a duration
                        // of 20000 and a position of 5200, 5200*100/20000 = 26, which passes
                        // quartile 1's threshold of 25. Quartile 0's threshold is 0, so it fires
                        // on the first tick with a positive position. At most one quartile
                        // advances per tick, so a jump past two steps fires the second one 250 ms
                        // later.
                        if (position * 100 / duration >= quartile * 25) {
                            if (quartile == 0) {
                                fireEvent(8);
                            } else if (quartile == 1) {
                                fireEvent(9);
                            } else if (quartile == 2) {
                                fireEvent(10);
                            } else if (quartile == 3) {
                                fireEvent(11);
                            }
                            quartile++;
                        }
                    }
                }

                @Override
                public void run() {
                    final Integer position = getPosition();
                    final Integer duration = getDuration();

                    // Both progress event types are tried on every tick while playback is under
                    // way; collectUrls passes only entries that have been reached and have not yet
                    // fired.
                    if (position != null && duration != null && position > 0 && duration > 0) {
                        fireEvent(7);
                        fireEvent(17);
                    }

                    checkQuartile(duration, position);

                    // Once the fourth quartile has fired, the loop stops rescheduling itself.
                    if (quartile < 4) {
                        mainHandler.postDelayed(progressTask, 250);
                    }
                }
            };
            // The first tick runs at once on the calling thread; later ticks run on the main
            // thread.
            progressTask.run();
        }
    }

    void stopProgressTracking() {
        if (progressTask != null) {
            mainHandler.removeCallbacks(progressTask);
            progressTask = null;
        }
    }
}

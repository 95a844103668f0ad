package com.nornera.android.ads.private_;

import android.content.Context;
import android.os.SystemClock;

/**
 * Adds up how long an ad was visible, using uptime between resume and pause. The total is reported
 * only after start.
 */
public class ViewabilityTracker {

  private Advertisement ad;

  private long elapsedTime;

  private long lastStartTime;

  private boolean started;

  ViewabilityTracker(Advertisement ad, ViewTracking.Callback listener) {
    this.ad = ad;
    this.elapsedTime = 0;
    this.lastStartTime = 0;
    this.started = false;
    this.timer = new ViewTimer(ad);
    this.listener = listener;
  }

  public Advertisement getAd() {
    return ad;
  }

  private ViewTimer timer;
  private ViewTracking.Callback listener;
  
  /**
   * Returns the minimum percentage of this ad that must be visible.
   */
  int getMinVisiblePercent(Context context) {
    TimingConfig timingConfig = Category.getTimingConfig(context);
    if (timingConfig == null) {
      return 0;
    }
    return timingConfig.getViewRatioPercent();
  }

  /**
   * Returns the interval time that one view will be sampled.
   */
  int getCheckInterval(Context context) {
    TimingConfig timingConfig = Category.getTimingConfig(context);
    int interval = 1000;

    if (ad == null) {
      if (timingConfig != null) {
        interval = timingConfig.getAdViewTime();
      }
    } else {
      if (ad.isVideo()) {
        interval = timingConfig == null
                 ? 2000
                 : timingConfig.getVideoTime();
        ;
      } else {
        if (timingConfig != null) {
          interval = timingConfig.getAdViewTime();
        }
      }
    }

    return interval;
  }

  public void start(Context context) {
    // Runs only once. Later calls do nothing, and after release the null timer blocks it.
    if (!started && timer != null) {
      timer.start(context);
      started = true;

      if (listener != null) {
        listener.onViewable();
      }
    }
  }

  /**
   * Submits the accumulated visible time
   */
  protected void reportImpression(Context context) {
    // Track view event at the EventLogger
    if (started && ad != null && context != null) {
      EventLogger.getInstance(context)
                 .logView(ad, elapsedTime, ad.getType().getValue(), System.currentTimeMillis());
    }
  }

  /**
   * Returns the accumulated elapsed time on the View.
   */
  long getElapsedTime() {
    return elapsedTime;
  }

  /**
   * Restarts the counter of an ad being visible
   */
  void resume() {

    // Uptime does not advance during deep sleep, so sleep time is not counted as visible.
    long currTime = SystemClock.uptimeMillis();

    // Zero means paused, so the first resume only records the start. A second resume without a
    // pause adds the interval so far.
    if (lastStartTime > 0) {
      // fix accumulated elapsed time
      elapsedTime += currTime - lastStartTime;
    }

    lastStartTime = currTime;

  }

  /**
   * Pauses the counter of an ad being visible.
   */
  protected void pause() {
    if (lastStartTime > 0) {
      elapsedTime += SystemClock.uptimeMillis() - lastStartTime;
    }

    lastStartTime = 0;

    // the accumulated time is discarded if the tracking has not started
    if (!started) {
      elapsedTime = 0;
    }
  }

  public boolean isStarted() {
    return started;
  }

  /**
   * Drops the ad and timer. Later start and reportImpression calls then do nothing.
   */
  public void release() {
    ad = null;
    timer = null;
  }
}

/*
 * Schedules the next insights refresh from the stored configuration. Running this object loads the
 * configuration and passes it to scheduleRefresh, which reads the next delay. A delay of
 * Long.MAX_VALUE means no refresh. Shorter delays go to the handler, and a wall-clock alarm is
 * also set through the scheduler. When the handler's RefreshRunnable fires, it restarts Insights
 * with the same context.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;

import com.privito.sdk.logger.Logger;

class InsightsRefresher implements Runnable {
    private final Handler handler;
    private final AlarmScheduler alarmManager;
    private final Runnable refreshTask;
    private final Context context;

    InsightsRefresher(Context context, Handler handler) {
        this(context, handler, AlarmScheduler.create(context));
    }

    InsightsRefresher(Context context, Handler handler, AlarmScheduler scheduler) {
        this.context = context;
        this.handler = handler;
        this.alarmManager = scheduler;
        this.refreshTask = new RefreshRunnable(context);
    }

    @Override
    public void run() {
        Configuration config = ConfigurationStore.load(context);
        scheduleRefresh(config);
    }

    void scheduleRefresh(Configuration config) {
        long nextDelay = config.getNextDelay();
        // The elapsed-time text is only built for logging; the delay is converted from
        // milliseconds to seconds first.
        Logger.logPrivate("Insights | Refresh[Job]: " + (nextDelay == Long.MAX_VALUE ? "None" : DateUtils.formatElapsedTime(nextDelay / 1000L)));
        if (nextDelay == Long.MAX_VALUE) {
            return;
        }

        // Short delays run on the handler; the alarm then acts as a fallback two minutes ahead.
        if (nextDelay < DateUtils.MINUTE_IN_MILLIS * 2) {
            // Passing null clears every pending callback and message on this handler, so only the
            // newest refresh stays queued.
            handler.removeCallbacksAndMessages(null);
            // Handler delays have a floor of 500 ms. For example, 200 ms becomes 500 ms, while
            // 30000 ms stays 30000 ms and the alarm is then set 120000 ms ahead.
            handler.postDelayed(refreshTask, nextDelay > 500 ? nextDelay : 500);
            nextDelay = DateUtils.MINUTE_IN_MILLIS * 2;
        }

        // With no scheduler, only the handler path applies. A delay of two minutes or more then
        // schedules nothing.
        if (alarmManager != null) {
            alarmManager.schedule(System.currentTimeMillis() + nextDelay);
        }
    }

    final static class RefreshRunnable implements Runnable {
        private final Context context;

        private RefreshRunnable(Context context) {
            this.context = context;
        }

        @Override
        public final void run() {
            Insights.getInstance().start(context);
        }
    }
}

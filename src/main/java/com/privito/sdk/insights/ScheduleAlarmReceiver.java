/*
 * Turns the SDK's own alarm broadcast and several system events (boot completed, power connected,
 * date, time and timezone changes) into a start of ScheduleAlarmService, which runs the Insights
 * work. Every intent is logged, and any other action is ignored.
 */
package com.privito.sdk.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privito.sdk.logger.Logger;

/**
 * The schedule alarm broadcast receiver implementation.
 */
public class ScheduleAlarmReceiver extends BroadcastReceiver {

    static final String ACTION_COLLECT_SIGNALS = "com.privito.sdk.COLLECT";

    /**
     * Explicit component intent with the collect action. AlarmScheduler wraps it in its
     * PendingIntent, so this action must stay accepted by isScheduleAction.
     */
    static Intent createIntent(Context context) {
        return new Intent(context, ScheduleAlarmReceiver.class).setAction(ACTION_COLLECT_SIGNALS);
    }

    private static boolean isScheduleAction(String action) {
        return ACTION_COLLECT_SIGNALS.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_POWER_CONNECTED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logPrivate("Insights | receive " + (intent == null ? "null" : intent.toUri(0)));
        // A null action fails every check, because equals on a constant returns false for null.
        if (intent != null && isScheduleAction(intent.getAction())) {
            context.startService(ScheduleAlarmService.createIntent(context));
        }
    }
}

/*
 * Schedules a wakeup broadcast to ScheduleAlarmReceiver through the system AlarmManager. create
 * looks up the AlarmManager and picks one AlarmImpl by API level, once per scheduler. schedule
 * then only builds the PendingIntent and hands it to that impl. Every call uses request code 0 and
 * the same intent, so a later call reuses the PendingIntent and AlarmManager replaces the earlier
 * alarm instead of adding another. Failures while building the intent or setting the alarm are
 * swallowed, so a schedule call can set nothing without any sign.
 */
package com.privito.sdk.insights;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

/**
 * The alarm scheduler encapsulation.
 */
class AlarmScheduler {

    interface AlarmImpl {

        /**
         * The value is given to AlarmManager as an RTC_WAKEUP trigger time, so it is an absolute
         * wall-clock time in milliseconds since the epoch, not an offset from now.
         */
        void schedule(long delay, @NonNull PendingIntent pendingIntent);
    }

    static abstract class BaseAlarmImpl implements AlarmImpl {
        final AlarmManager alarmManager;

        BaseAlarmImpl(AlarmManager alarmManager) {
            this.alarmManager = alarmManager;
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    static final class IdleAlarmImpl extends BaseAlarmImpl {
        private IdleAlarmImpl(AlarmManager alarmManager) {
            super(alarmManager);
        }

        @Override
        public final void schedule(long delay, @NonNull PendingIntent pendingIntent) {
            // setExactAndAllowWhileIdle fires at the exact time even while the device is in Doze
            // idle mode.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    static final class ExactAlarmImpl extends BaseAlarmImpl {
        private ExactAlarmImpl(AlarmManager alarmManager) {
            super(alarmManager);
        }

        @Override
        public final void schedule(long delay, @NonNull PendingIntent pendingIntent) {
            // From KitKat on, plain set may be batched and delivered late, so setExact is used to
            // keep the time exact.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
        }
    }

    static final class LegacyAlarmImpl extends BaseAlarmImpl {
        private LegacyAlarmImpl(AlarmManager alarmManager) {
            super(alarmManager);
        }

        @Override
        public final void schedule(long delay, @NonNull PendingIntent pendingIntent) {
            // Before KitKat, plain set already fires at the requested time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
        }
    }

    private final AlarmImpl impl;
    final Context context;

    @NonNull
    private static AlarmImpl createImpl(@NonNull AlarmManager alarmManager) {
        // Checked newest first so each device gets the strongest alarm call its API level offers;
        // each RequiresApi impl is only built inside its matching branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new IdleAlarmImpl(alarmManager);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new ExactAlarmImpl(alarmManager);
        } else {
            return new LegacyAlarmImpl(alarmManager);
        }
    }

    @Nullable
    static AlarmScheduler create(@NonNull Context context) {
        @Nullable AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // getSystemService can return null, and then callers get no scheduler at all.
        return alarmManager == null ? null : new AlarmScheduler(context, createImpl(alarmManager));
    }

    private AlarmScheduler(Context context, AlarmImpl alarmManager) {
        this.context = context;
        this.impl = alarmManager;
    }

    @Nullable
    private static PendingIntent createPendingIntent(@NonNull Context context, int flags) {
        final Intent intent = ScheduleAlarmReceiver.createIntent(context);
        @Nullable PendingIntent pendingIntent = null;
        try {
            // If getBroadcast throws, null is returned and schedule sets no alarm.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        } catch (Exception e) {
            // No logging
        }
        return pendingIntent;
    }

    void schedule(long delay) {
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and refreshes its
        // extras. FLAG_ONE_SHOT lets it be sent only once.
        @Nullable PendingIntent pendingIntent = createPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        if (pendingIntent != null) {
            try {
                impl.schedule(delay, pendingIntent);
            } catch (Exception e) {
                // No logging
            }
        }
    }
}

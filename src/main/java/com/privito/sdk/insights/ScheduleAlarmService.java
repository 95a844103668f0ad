/*
 * Started service that runs Insights for an ACTION_EXECUTE start and stops itself when Insights
 * reports completion through onComplete. Any other start intent stops it at once. START_NOT_STICKY
 * means the system does not restart it after it is killed.
 */
package com.privito.sdk.insights;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.privito.sdk.logger.Logger;

/**
 * The schedule alarm service implementation.
 * Only executes {@link Insights} if {@link #ACTION_EXECUTE} is received.
 */
public class ScheduleAlarmService extends Service implements Insights.Callback {

    static final String ACTION_EXECUTE = "com.privito.sdk.insights.ACTION_EXECUTE";

    static Intent createIntent(Context context) {
        return new Intent(context, ScheduleAlarmService.class).setAction(ACTION_EXECUTE);
    }

    /**
     * Latest start id, set on each ACTION_EXECUTE start and read by onComplete. stopSelf with it
     * stops the service only if no newer start has been received since.
     */
    int startId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logPrivate("Insights | start " + (intent == null ? "null" : intent.toUri(0)));
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            this.startId = startId;
            // The service passes itself as both the Context and the completion callback.
            Insights.getInstance().startWithCallback(this, this);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onComplete() {
        stopSelf(startId);
    }
}

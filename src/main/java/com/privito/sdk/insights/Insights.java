/*
 * Entry point that turns app lifecycle events into signals and starts the loading jobs. A single
 * lazily created instance holds an InsightsComponents. That object builds one SignalDispatcher and
 * one LifecycleTracker from the current Config on first use, and drops both when updateConfig
 * receives a different Config. Lifecycle calls go to the tracker, which turns activity resume and
 * pause and screen on and off broadcasts into boolean signals; the dispatcher sends each one as
 * its own loadable, and start runs the full job list. On API 14 and up, registering activity
 * callbacks in onApplicationCreated makes the tracker ignore the manual resume and pause calls.
 */
package com.privito.sdk.insights;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.privito.sdk.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.Date;

public final class Insights {

    /**
     * Shared by every public method; it holds the config, dispatcher and tracker, which are all
     * created on demand.
     */
    final InsightsComponents components = new InsightsComponents();


    /**
     * The holder class is initialised on the first call, so the instance is created lazily, and
     * class initialisation makes that creation happen once.
     */
    public static Insights getInstance() {
        return InstanceHolder.instance;
    }

    // Schedules the next refresh 20 seconds from now.
    public static void scheduleRefresh(Context context) {
        // Logs the delay formatted as elapsed time, so 20 seconds shows as 00:20.
        Logger.logPrivate("Insights | Refresh[Ad]: " + DateUtils.formatElapsedTime(20));
        AlarmScheduler scheduler = AlarmScheduler.create(context);
        // When create gives null, no refresh is scheduled.
        if (scheduler != null) {
            // The alarm time is wall-clock based: current epoch millis plus 20000.
            scheduler.schedule(System.currentTimeMillis() + 20000L);
        }
    }


    private Insights() {
    }

    /**
     * The updater gets a fresh default Config.Builder, not one holding the current settings, so
     * each call must set every value it wants to keep.
     */
    public final void updateConfig(Updater<Config.Builder> configurer) {
        components.updateConfig(configurer);
    }

    public final void onApplicationCreated(Application application) {
        // The first call through getLifecycle also builds the dispatcher, since the tracker needs
        // it.
        components.getLifecycle(application.getApplicationContext()).onApplicationCreated(application);
    }

    public final void onActivityResumed(Activity activity) {
        components.getLifecycle(activity.getApplicationContext()).onActivityResumed(activity);
    }

    public final void onActivityPaused(Activity activity) {
        components.getLifecycle(activity.getApplicationContext()).onActivityPaused(activity);
    }

    public final void start(Context context) {
        startWithCallback(context, null);
    }

    public final void startWithCallback(Context context, Callback callback) {
        // A null callback makes the dispatcher go on to loadNext after the job list ends. A
        // non-null one is told of completion, cancellation and error alike through onComplete.
        components.getDispatcher(context.getApplicationContext()).load(callback);
    }


    /**
     * No-op base, so InsightsComponents can hold any listener; LifecycleTracker overrides these
     * methods.
     */
    static class LifecycleListener {
        private LifecycleListener() {
        }

        void onApplicationCreated(Application application) {

        }

        void onActivityResumed(Activity activity) {

        }

        void onActivityPaused(Activity activity) {

        }
    }

    /**
     * Turns lifecycle and screen events into signals and submits them to the dispatcher it was
     * built with.
     */
    final static class LifecycleTracker extends LifecycleListener {

        private final SignalDispatcher dispatcher;
        /**
         * Non-null once activity callbacks are registered; the manual onActivityResumed and
         * onActivityPaused calls are then skipped, so each event is reported once.
         */
        private LifecycleCallbacks callbacks;
        /**
         * At most one screen receiver is held at a time, registered on the activity that was
         * resumed while none was held.
         */
        private ScreenStateReceiver receiver;
        /**
         * Kept so handOver can unregister the callbacks from the same application.
         */
        private Application application;

        LifecycleTracker(SignalDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        final void onApplicationCreated(Application application) {
            Logger.logPrivate("Insights | Application created");
            // ActivityLifecycleCallbacks exist from API 14; below it, the app must forward resume
            // and pause itself.
            if (Build.VERSION.SDK_INT >= 14) {
                registerCallbacks(application);
            }
        }

        @Override
        final void onActivityResumed(Activity activity) {
            if (callbacks == null) {
                Logger.logPrivate("Insights | Activity resumed");
                trackResume(activity);
            }
        }

        @Override
        final void onActivityPaused(Activity activity) {
            if (callbacks == null) {
                Logger.logPrivate("Insights | Activity paused");
                trackPause(activity);
            }
        }

        private void trackResume(Activity activity) {
            // A receiver is registered only when none is held, so repeated resumes do not stack
            // receivers.
            if (receiver == null) {
                receiver = registerScreenReceiver(activity);
            }
            sendSignal("68C60C9D9DF61B17438427D45879201A");
        }

        private void trackPause(Activity activity) {
            if (receiver != null) {
                // Unregisters only when the paused activity is the one that registered the
                // receiver. A pause of another activity leaves the receiver in place, and a
                // cleared weak reference never matches.
                if (receiver.activityRef.get() == activity) {
                    activity.unregisterReceiver(receiver);
                    receiver = null;
                }
            }
            sendSignal("EF0F9CF00816F57521371D517C73FE06");
        }

        private void sendSignal(String key) {
            // Every lifecycle and screen signal carries the value true and the current time; only
            // the key tells the events apart.
            Signal signal = new Signal.SignalBuilder().setKey(key).setValue(true).setDatetime(new Date()).build();
            // A null from build means there is no signal, so nothing is submitted.
            if (signal != null) {
                dispatcher.submit(signal);
            }
        }

        private void registerCallbacks(Application application) {
            Logger.logPrivate("Insights | Activity lifecycle callbacks registered");
            // Reuses the existing callbacks object and unregisters it first, so calling this twice
            // on one application does not register it twice.
            if (callbacks == null) {
                callbacks = new LifecycleCallbacks();
            } else {
                application.unregisterActivityLifecycleCallbacks(callbacks);
            }
            application.registerActivityLifecycleCallbacks(callbacks);
            this.application = application;
        }

        /**
         * Moves the screen receiver and registered callbacks to the tracker now held by
         * components, so only that tracker keeps reporting.
         */
        private void handOver(InsightsComponents components) {
            // A receiver whose activity has been collected cannot be moved, so it is just dropped.
            Activity activity = receiver != null ? receiver.activityRef.get() : null;
            if (activity != null) {
                activity.unregisterReceiver(receiver);
                // lifecycle was cleared before handOver runs, so this creates the new tracker and,
                // with it, a dispatcher built from the new config.
                LifecycleTracker next = (LifecycleTracker) components.getLifecycle(activity.getApplicationContext());
                // A fresh receiver owned by the new tracker sends screen events to the new
                // dispatcher.
                next.receiver = next.registerScreenReceiver(activity);
            }
            receiver = null;
            // The new tracker registers its own callbacks object on the same application, so the
            // old tracker stops receiving activity events.
            if (callbacks != null && application != null) {
                application.unregisterActivityLifecycleCallbacks(callbacks);
                ((LifecycleTracker) components.getLifecycle(application.getApplicationContext())).registerCallbacks(application);
            }
        }

        private ScreenStateReceiver registerScreenReceiver(Activity activity) {
            ScreenStateReceiver receiver = new ScreenStateReceiver(activity);
            activity.registerReceiver(receiver, receiver.buildFilter());
            return receiver;
        }


        /**
         * An inner class, so its signals go through the tracker that created it.
         */
        class ScreenStateReceiver extends BroadcastReceiver {

            /**
             * Weak, so the receiver does not keep a finished activity alive.
             */
            private final WeakReference<Activity> activityRef;

            public ScreenStateReceiver(Activity activity) {
                activityRef = new WeakReference<>(activity);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the screen on and off actions produce a signal; any other intent is
                // ignored.
                if (intent != null) {
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        sendSignal("DACFABB058CE510C434166803D12C1A9");
                    } else
                    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        sendSignal("DE982A27A86C400C078E2D7B2C98B606");
                    }
                }
            }

            public IntentFilter buildFilter() {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                return filter;
            }
        }

        /**
         * Resume and pause feed trackResume and trackPause of the owning tracker; the other
         * callbacks do nothing.
         */
        class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

            private LifecycleCallbacks() {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.logPrivate("Insights | Callbacks | Activity resumed");
                trackResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.logPrivate("Insights | Callbacks | Activity paused");
                trackPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        }
    }

    /**
     * Builds and caches the dispatcher and tracker for the current config; both are recreated
     * after a config change.
     */
    static final class InsightsComponents {

        /**
         * Starts from the default built config, so a first updateConfig equal to the defaults
         * changes nothing.
         */
        private Config config = new Config.Builder().build();

        SignalDispatcher dispatcher;
        private LifecycleListener lifecycle;

        private InsightsComponents() {
        }

        public final void updateConfig(Updater<Config.Builder> configurer) {
            Config newConfig = configurer.update(new Config.Builder()).build();
            // Only a changed config drops the dispatcher and tracker, so they are rebuilt with it
            // on next use. Callbacks and the screen receiver of the old tracker move to the new one.
            if (!config.equals(newConfig)) {
                // Taken before clearing, so the old tracker can hand its registrations to the
                // replacement.
                LifecycleListener old = lifecycle;
                config = newConfig;
                dispatcher = null;
                lifecycle = null;
                if (old instanceof LifecycleTracker) {
                    ((LifecycleTracker) old).handOver(this);
                }
            }
        }

        private SignalDispatcher getDispatcher(Context context) {
            // Created on the first call with the current config; the context passed then is the
            // one its jobs and storage are built with.
            if (dispatcher == null) {
                dispatcher = new SignalDispatcher.DispatcherBuilder().setConfig(config).build(context);
            }
            return dispatcher;
        }

        private LifecycleListener getLifecycle(Context context) {
            if (lifecycle == null) {
                // The tracker is given the shared dispatcher, which is created here if needed.
                lifecycle = new LifecycleTracker(getDispatcher(context));
            }
            return lifecycle;
        }
    }

    /**
     * Told once per startWithCallback call, when the job list completes, is cancelled or fails.
     */
    interface Callback {
        void onComplete();
    }

    /**
     * Receives a builder and returns the builder to use, which may be the same one.
     */
    public interface Updater<T> {
        T update(T prev);
    }

    static final class InstanceHolder {
        static final Insights instance = new Insights();
    }
}

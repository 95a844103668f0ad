/*
 * Exposes the SDK's static logging API and routes each call to two sinks: logcat output through
 * LogcatLogger and, once configured, remote upload through RemoteLogger. A single lazily created
 * instance holds both sinks. A fair read-write lock lets many threads log at once, while configure
 * swaps the remote logger under the write lock. The static initializer points the MRAID and VAST
 * logging hooks at the same methods, so their messages take the same path. Debug mode governs only
 * logcat output, while the remote level comes from LoggerConfig.
 */
package com.privito.sdk.logger;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Log;

import com.privito.sdk.Privito;
import com.privito.sdk.banner.LoggerConfig;
import com.privito.sdk.device.AdvertisingIdInfoRetriever;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.device.DeviceProfile;
import com.privito.sdk.mraid.internal.MRAIDLog;
import com.privito.sdk.vast.util.VASTLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Logger {

    /**
     * Fair mode grants the lock roughly in arrival order, so configure is not held off
     * indefinitely by a stream of log calls.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final LogcatLogger logcatLogger = new LogcatLogger();
    /**
     * Stays null until configure supplies usable settings, and is reset to null when settings are
     * removed; it is guarded by lock.
     */
    private RemoteLogger remoteLogger;

    static {
        MRAIDLog.setLogger(new MRAIDLog.Logger() {
            @Override public final void verbose(String msg) {
                Logger.verbose(msg);
            }
            @Override public final void debug(String msg) {
                Logger.debug(msg);
            }
            @Override public final void info(String msg) {
                Logger.info(msg);
            }
            @Override public final void warn(String msg) {
                Logger.warn(msg);
            }
            @Override public final void error(String msg) {
                Logger.error(msg);
            }
            @Override public final void error(String msg, Throwable e) {
                Logger.error(msg, e);
            }
        });

        VASTLog.setLogger(new VASTLog.Logger() {
            @Override
            public final void verbose(String message) {
                Logger.verbose(message);
            }
            @Override
            public final void debug(String message) {
                Logger.debug(message);
            }
            @Override
            public final void info(String message) {
                Logger.info(message);
            }
            @Override
            public final void warn(String message) {
                Logger.warn(message);
            }
            @Override
            public final void error(String message) {
                Logger.error(message);
            }
            @Override
            public final void error(String message, Throwable throwable) {
                Logger.error(message, throwable);
            }
        });
    }

    /**
     * Private messages skip logcat and go only to the remote logger, where they pass only if its
     * level is PRIVATE.
     */
    public static void logPrivate(String message, String... extra) {
        getInstance().logPrivateMessage(message, extra);
    }

    @Keep
    public static void verbose(String message, String... extra) {
        getInstance().logVerbose(message, extra);
    }

    @Keep
    public static void debug(String message, String... extra) {
        getInstance().logDebug(message, extra);
    }

    @Keep
    public static void debug(String message, Throwable throwable) {
        // The throwable travels as an "exception" extra holding its stack trace text, not as the
        // throwable argument.
        getInstance().logDebugException(message, throwable);
    }

    @Keep
    public static void info(String message, String... extra) {
        getInstance().logInfo(message, extra);
    }

    @Keep
    public static void warn(String message, String... extra) {
        getInstance().logWarn(message, extra);
    }

    @Keep
    public static void error(String message) {
        // This resolves to the three-argument overload with a null throwable and no extras.
        error(message, null);
    }

    @Keep
    public static void error(String message, Throwable throwable, String... extra) {
        getInstance().logError(message, throwable, extra);
    }

    @Keep
    public static boolean isDebugMode() {
        // Returns true only when the logcat level is exactly DEBUG.
        return getInstance().isDebugEnabled();
    }

    @Keep
    public static void setDebugMode(boolean enable) {
        // Switches logcat between DEBUG and ERROR; the remote logger's level is not affected.
        getInstance().setDebugEnabled(enable);
    }

    public static void configure(Context context, LoggerConfig loggerSettings) {
        getInstance().applySettings(context, loggerSettings);
    }

    private Logger() {
    }

    private static Logger getInstance() {
        // The holder class is initialized on first access, so the JVM creates the instance lazily
        // and only once.
        return LoggerHolder.instance;
    }

    private void logPrivateMessage(String message, String... extra) {
        log(LogLevel.PRIVATE, message, null, extra);
    }

    /**
     * Each level method writes to logcat first, then hands the same arguments to the remote path.
     */
    private void logVerbose(String message, String... extra) {
        logcatLogger.verbose(message, extra);
        log(LogLevel.VERBOSE, message, null, extra);
    }

    private void logDebug(String message, String... extra) {
        logcatLogger.debug(message, extra);
        log(LogLevel.DEBUG, message, null, extra);
    }

    private void logDebugException(String message, Throwable throwable) {
        logcatLogger.debug(message, "exception", Log.getStackTraceString(throwable));
        log(LogLevel.DEBUG, message, null, "exception", Log.getStackTraceString(throwable));
    }

    private void logInfo(String message, String... extra) {
        logcatLogger.info(message, extra);
        log(LogLevel.INFO, message, null, extra);
    }

    private void logWarn(String message, String... extra) {
        logcatLogger.warn(message, extra);
        log(LogLevel.WARN, message, null, extra);
    }

    private void logError(String message, Throwable throwable, String... extra) {
        logcatLogger.error(message, throwable, extra);
        log(LogLevel.ERROR, message, throwable, extra);
    }

    private void log(LogLevel level, String message, Throwable throwable, String... extra) {
        // The read lock lets log calls run concurrently while each one sees a consistent
        // remoteLogger during configure.
        lock.readLock().lock();
        try {
            if (remoteLogger != null) {
                remoteLogger.log(level, message, throwable, extra);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    private boolean isDebugEnabled() {
        return logcatLogger.getLevel() == LogLevel.DEBUG;
    }

    private void setDebugEnabled(boolean mode) {
        logcatLogger.setLevel(mode ? LogLevel.DEBUG : LogLevel.ERROR);
    }

    private void applySettings(Context context, LoggerConfig loggerSettings) {
        lock.writeLock().lock();
        try {
            if (loggerSettings == null) {
                // Null settings turn remote logging off.
                remoteLogger = null;
                return;
            }
            // Building from the existing remote logger carries over its queue, executor and
            // pending send, so reconfiguring keeps buffered events. A null level in the settings
            // makes build return null, which also turns remote logging off.
            remoteLogger = (remoteLogger == null ? new RemoteLogger.RemoteLoggerBuilder() : remoteLogger.builder())
                    .withBatchSize(loggerSettings.batchSize)
                    .withEndpoint(loggerSettings.endpoint)
                    .withLevel(loggerSettings.level)
                    .withSendInterval(loggerSettings.sendIntervalMillis)
                    .withMetaInjector(new DeviceMetaInjector(context))
                    .build();
        } finally {
            lock.writeLock().unlock();
        }
    }

    static final class LoggerHolder {
        private static final Logger instance = new Logger();
    }

    /**
     * Gathers device, app and SDK details once at construction and copies them into every remote
     * log event.
     */
    static class DeviceMetaInjector implements MetaInjector {
        private final Map<String, Object> metadata = new HashMap<>();
        private final Context context;

        private DeviceMetaInjector(Context context) {
            this.context = context;

            DeviceProfile deviceData = DeviceProfile.getInstance(context);
            AdvertisingIdInfoRetriever adInfoRetriever = new AdvertisingIdInfoRetriever(context);

            metadata.put("uuid", deviceData.getDeviceId().id);
            metadata.put("uuidType", deviceData.getDeviceId().idType);

            metadata.put("vendor", Build.MANUFACTURER);
            metadata.put("deviceModel", Build.MODEL);
            metadata.put("osVersion", Build.VERSION.RELEASE);

            metadata.put("screenSizeWidth", deviceData.getDisplaySize().x);
            metadata.put("screenSizeHeight", deviceData.getDisplaySize().y);

            metadata.put("country", deviceData.getLocale().country);
            // This value is read once here, so later changes to the tracking setting are not
            // reflected.
            metadata.put("limitTracking", adInfoRetriever.isLimitAdTrackingEnabled());

            metadata.put("sdkVersion", Privito.sdkVersion());
            metadata.put("bundle", context.getPackageName());
            metadata.put("appVersion", DeviceInfo.getAppVersion(context));
        }

        @Override
        public void injectMetadata(LogEvent logEvent) {
            // Connection type can change, so it is refreshed in the shared map on each event
            // before the copy.
            metadata.put("connectionType", DeviceInfo.getConnectionType(context).name());
            logEvent.putAll(metadata);
        }
    }
}

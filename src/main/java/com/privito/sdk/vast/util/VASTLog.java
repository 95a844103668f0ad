package com.privito.sdk.vast.util;

import android.util.Log;

/**
 * Routes SDK VAST logging through a pluggable Logger. Verbose, debug and info are gated by debug
 * mode or the "VAST" tag's loggable level; warn and error always reach the logger.
 */
public final class VASTLog {

    /**
     * No-op fallback used while no logger is set, so calls never fail on a null logger and output
     * is dropped.
     */
    private static final Logger LOGGER = new Logger() {
        @Override
        public final void verbose(String message) {}

        @Override
        public final void debug(String message) {}

        @Override
        public final void info(String message) {}

        @Override
        public final void warn(String message) {}

        @Override
        public final void error(String message) {}

        @Override
        public final void error(String message, Throwable tr) {}
    };

    private static final String TAG = "VAST";

    private static Logger logger;
    private static boolean debug;

    private VASTLog() {
    }

    private static Logger getLogger() {
        return logger == null ? LOGGER : logger;
    }

    public static void setLogger(Logger logger) {
        VASTLog.logger = logger;
    }

    /**
     * Returns the most verbose android.util.Log level enabled for the "VAST" tag, VERBOSE
     * whenever debug mode is on, or -1 when none is loggable.
     */
    public static int getLevel() {
        if (debug) {
            return Log.VERBOSE;
        }
        return Log.isLoggable(TAG, Log.VERBOSE) ? Log.VERBOSE :
                Log.isLoggable(TAG, Log.DEBUG) ? Log.DEBUG :
                        Log.isLoggable(TAG, Log.INFO) ? Log.INFO :
                                Log.isLoggable(TAG, Log.WARN) ? Log.WARN :
                                        Log.isLoggable(TAG, Log.ERROR) ? Log.ERROR : -1;
    }

    /**
     * The caller's tag is prefixed first, giving e.g. "[VAST] [Tag] message".
     */
    public static void v(String tag, String msg) {
        v("[" + tag + "] " + msg);
    }

    public static void v(String msg) {
        if (debug || Log.isLoggable(TAG, Log.VERBOSE)) {
            getLogger().verbose("[" + TAG + "] " + msg);
        }
    }

    public static void d(String tag, String msg) {
        d("[" + tag + "] " + msg);
    }

    public static void d(String msg) {
        if (debug || Log.isLoggable(TAG, Log.DEBUG)) {
            getLogger().debug("[" + TAG + "] " + msg);
        }
    }

    public static void i(String tag, String msg) {
        i("[" + tag + "] " + msg);
    }

    public static void i(String msg) {
        if (debug || Log.isLoggable(TAG, Log.INFO)) {
            getLogger().info("[" + TAG + "] " + msg);
        }
    }

    public static void w(String tag, String msg) {
        w("[" + tag + "] " + msg);
    }

    /**
     * Not gated by debug mode or Log.isLoggable, unlike v, d and i.
     */
    public static void w(String msg) {
        getLogger().warn("[" + TAG + "] " + msg);
    }

    public static void e(String tag, String msg) {
        e("[" + tag + "] " + msg);
    }

    public static void e(String msg) {
        getLogger().error("[" + TAG + "] " + msg);
    }

    public static void e(String msg, Throwable tr) {
        getLogger().error("[" + TAG + "] " + msg, tr);
    }

    public static boolean isDebugMode() {
        return debug;
    }

    public static void setDebugMode(boolean b) {
        debug = b;
    }

    public interface Logger {
        void verbose(String message);
        void debug(String message);
        void info(String message);
        void warn(String message);
        void error(String message);
        void error(String message, Throwable tr);
    }

}

/*
 * Static logging front for the VAST code. setLogger installs the sink, and d, w and e prefix
 * "[VAST] " to the message and pass it to that sink, or to the no-op fallback while none is set.
 */
package com.privito.sdk.vast.util;

import android.util.Log;

/**
 * Routes SDK VAST logging through a pluggable Logger, as MRAIDLog does for MRAID, with the members
 * the VAST code calls. Debug is gated by the "VAST" tag's loggable level; warn and error always
 * reach the logger.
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

    /**
     * Null until setLogger is called, and setting it back to null returns to the fallback; it is
     * static, so one sink is shared by all callers in the process.
     */
    private static Logger logger;

    private VASTLog() {
    }

    private static Logger getLogger() {
        // Resolved on every call, so a logger set later takes effect at once for all later
        // messages.
        return logger == null ? LOGGER : logger;
    }

    public static void setLogger(Logger logger) {
        VASTLog.logger = logger;
    }

    public static void d(String msg) {
        // Log.isLoggable checks the platform log level for the "VAST" tag; debug output is dropped
        // unless that level allows DEBUG, even when a logger is set.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            getLogger().debug("[" + TAG + "] " + msg);
        }
    }

    /**
     * Not gated by Log.isLoggable, unlike d.
     */
    public static void w(String msg) {
        getLogger().warn("[" + TAG + "] " + msg);
    }

    public static void e(String msg) {
        // Uses the one-argument error; nothing here calls the variant that takes a Throwable.
        getLogger().error("[" + TAG + "] " + msg);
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

/*
 * Logging interface for mediation code with a ready LOGGER instance that forwards each call
 * unchanged to the static Logger methods, including the debug-mode check.
 */
package com.privito.sdk.mediation;

import com.privito.sdk.logger.Logger;

public interface MediationLogger {
    void error(String message, Exception ex);

    void error(String message);

    void warn(String message);

    void debug(String message);

    void debug(String message, Exception ex);

    void info(String message);

    boolean isDebugMode();

    /**
     * Callers can pass this shared instance or their own implementation wherever a MediationLogger
     * is expected.
     */
    MediationLogger LOGGER = new MediationLogger() {
        @Override
        public final void error(String message, Exception ex) {
            Logger.error(message, ex);
        }

        @Override
        public final void error(String message) {
            Logger.error(message);
        }

        @Override
        public final void warn(String message) {
            Logger.warn(message);
        }

        @Override
        public final void debug(String message) {
            Logger.debug(message);
        }

        @Override
        public final void debug(String message, Exception ex) {
            Logger.debug(message, ex);
        }

        @Override
        public final void info(String message) {
            Logger.info(message);
        }

        @Override
        public final boolean isDebugMode() {
            return Logger.isDebugMode();
        }
    };
}

/*
 * Defines severity levels from PRIVATE, the lowest, to ERROR; loggers compare ordinals to decide
 * what to emit.
 */
package com.privito.sdk.logger;

import android.text.TextUtils;

public enum LogLevel {
    PRIVATE,
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    /**
     * Matches names without regard to case, and returns null for empty or unknown names.
     */
    public static LogLevel fromName(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (LogLevel value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return null;
    }
}

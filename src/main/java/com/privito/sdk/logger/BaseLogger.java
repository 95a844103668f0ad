/*
 * Holds the minimum level shared by LogcatLogger and RemoteLogger; it starts at ERROR unless a
 * constructor or setLevel changes it.
 */
package com.privito.sdk.logger;

abstract class BaseLogger {
    LogLevel level = LogLevel.ERROR;

    BaseLogger() {
    }

    BaseLogger(LogLevel level) {
        this.level = level;
    }

    LogLevel getLevel() {
        return level;
    }

    void setLevel(LogLevel level) {
        this.level = level;
    }
}

/*
 * Writes messages to Android logcat under the tag Privito_SDK. Each method prints only when its
 * level is at or above the configured level, or when logcat itself allows that level for the tag.
 * The level starts at the inherited ERROR, so lower levels appear only after a lower level is set
 * or the tag's logcat level is raised.
 */
package com.privito.sdk.logger;

import android.util.Log;

class LogcatLogger extends BaseLogger {
    LogcatLogger() {
        super();
    }

    void verbose(String message, String... extra) {
        if (LogLevel.VERBOSE.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.VERBOSE)) {
            Log.v("Privito_SDK", message);
        }
    }

    void debug(String message, String... extra) {
        if (LogLevel.DEBUG.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.DEBUG)) {
            // Long messages are logged in parts of 4000 characters
            final int maxLength = 4000;
            // A message of 4000 characters or more is split, and the first line reports its full
            // length.
            if ((message.length() / maxLength) > 0) {
                int chunkCount = message.length() / maxLength;
                Log.d("Privito_SDK", "Chunk message follow : " + message.length());
                // For 9000 characters chunkCount is 2, which gives parts 0-4000, 4000-8000 and
                // 8000-9000.
                for (int i = 0; i <= chunkCount; i++) {
                    int max = maxLength * (i + 1);
                    if (max >= message.length()) {
                        Log.d("Privito_SDK", "Part_" + i + "_" + chunkCount + ": " + message.substring(maxLength * i, message.length()));
                    } else {
                        Log.d("Privito_SDK", "Part_" + i + "_" + chunkCount + ": " + message.substring(maxLength * i, max));
                    }
                }
            } else {
                Log.d("Privito_SDK", message);
            }
        }
    }

    void info(String message, String... extra) {
        if (LogLevel.INFO.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.INFO)) {
            Log.i("Privito_SDK", message);
        }
    }

    void warn(String message, String... extra) {
        if (LogLevel.WARN.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.WARN)) {
            Log.w("Privito_SDK", message);
        }
    }

    void error(String message, Throwable throwable, String... extra) {
        if (LogLevel.ERROR.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.ERROR)) {
            // The throwable's stack trace is printed with the message.
            Log.e("Privito_SDK", message, throwable);
        }
    }
}

/*
 * Parses remote logging settings from JSON and yields a config only when an endpoint and a log
 * level are both present.
 */
package com.privito.sdk.banner;

import android.text.TextUtils;

import com.privito.sdk.logger.LogLevel;

import org.json.JSONObject;

public class LoggerConfig {
    public final String endpoint;
    public final LogLevel level;
    public final int batchSize;
    public final long sendIntervalMillis;

    private LoggerConfig(String endpoint, LogLevel level, int sendBatchSize, long sendIntervalMillis) {
        this.endpoint = endpoint;
        this.level = level;
        this.batchSize = sendBatchSize;
        this.sendIntervalMillis = sendIntervalMillis;
    }

    public static class Builder {
        private final String endpoint;
        private LogLevel level;
        private Integer batchSize;
        private Long sendIntervalMillis;

        public Builder(JSONObject json) {
            endpoint = json.optString("endpoint", null);
            // If LogLevel.fromName cannot resolve the name and returns null, build() returns null.
            if (json.optString("level", null) != null) {
                level = LogLevel.fromName(json.optString("level"));
            }
            if (json.optInt("batchSize", -1) != -1) {
                batchSize = json.optInt("batchSize");
            }
            if (json.optInt("sendInterval", -1) != -1) {
                // The JSON value is in seconds; for example "sendInterval": 5 gives 5000 ms. -1
                // marks the field as absent.
                sendIntervalMillis = json.optInt("sendInterval") * 1000L;
            }
        }

        public LoggerConfig build() {
            LoggerConfig loggerConfig = null;
            // Without a non-empty endpoint and a level, the result is null rather than a config
            // with defaults.
            if (!TextUtils.isEmpty(endpoint) && level != null) {
                // A missing or negative batch size defaults to 100; zero is kept.
                if (batchSize == null || batchSize < 0) {
                    batchSize = 100;
                }
                // A missing or negative interval defaults to 10000 ms; zero is kept.
                if (sendIntervalMillis == null || sendIntervalMillis < 0) {
                    sendIntervalMillis = 10000L;
                }
                loggerConfig = new LoggerConfig(endpoint, level, batchSize, sendIntervalMillis);
            }
            return loggerConfig;
        }
    }
}

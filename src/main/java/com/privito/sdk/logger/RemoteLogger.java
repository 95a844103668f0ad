/*
 * Turns log calls at or above its level into LogEvent records and queues them for upload through
 * LogEventsService. Each event gets injected metadata first, then caller extras and any stack
 * trace, so extras and the stack trace override metadata keys of the same name. The builder either
 * starts fresh or reuses an existing logger's service builder and injector.
 */
package com.privito.sdk.logger;

class RemoteLogger extends BaseLogger {
    private final MetaInjector metaInjector;
    private final LogEventsService logEventsService;

    RemoteLogger(LogLevel level, MetaInjector metaInjector, LogEventsService logEventsService) {
        super(level);
        this.metaInjector = metaInjector;
        this.logEventsService = logEventsService;
    }

    void log(LogLevel messageLevel, String message, Throwable throwable, String... extra) {
        // With level WARN, WARN and ERROR messages pass, while INFO and lower return without
        // creating an event.
        if (messageLevel.ordinal() >= level.ordinal()) {
            LogEvent event = new LogEvent(messageLevel.toString(), message);
            if (metaInjector != null) {
                metaInjector.injectMetadata(event);
            }
            event.putExtras(extra);
            event.putStackTrace(throwable);
            logEventsService.enqueue(event);
        }
    }

    RemoteLoggerBuilder builder() {
        return new RemoteLoggerBuilder(this);
    }

    public static class RemoteLoggerBuilder {
        private LogLevel level;
        private Integer batchSize;
        private String endpoint;
        private Long sendIntervalMillis;
        private LogEventsService.LogEventsServiceBuilder eventsServiceBuilder;
        private MetaInjector metaInjector;

        public RemoteLoggerBuilder() {
        }

        public RemoteLoggerBuilder(RemoteLogger remoteLogger) {
            // Reusing the service builder keeps the existing queue and executor across rebuilds.
            this.eventsServiceBuilder = remoteLogger.logEventsService.builder();
            // This injector is kept unless withMetaInjector sets a new one.
            this.metaInjector = remoteLogger.metaInjector;
        }

        RemoteLoggerBuilder withMetaInjector(MetaInjector metaInjector) {
            this.metaInjector = metaInjector;
            return this;
        }

        RemoteLoggerBuilder withLevel(LogLevel newLevel) {
            this.level = newLevel;
            return this;
        }

        RemoteLoggerBuilder withBatchSize(Integer newSendBatchSize) {
            batchSize = newSendBatchSize;
            return this;
        }

        RemoteLoggerBuilder withEndpoint(String newEndpoint) {
            endpoint = newEndpoint;
            return this;
        }

        RemoteLoggerBuilder withSendInterval(Long newSendIntervalMillis) {
            sendIntervalMillis = newSendIntervalMillis;
            return this;
        }

        public RemoteLogger build() {
            if (level == null) {
                // No level means no remote logging; Logger stores the null and stops forwarding.
                return null;
            }
            if (this.eventsServiceBuilder == null) {
                this.eventsServiceBuilder = new LogEventsService.LogEventsServiceBuilder();
            }
            // A missing endpoint, batch size or send interval makes the service builder throw
            // IllegalArgumentException.
            return new RemoteLogger(level, metaInjector, this.eventsServiceBuilder
                    .withBatchSize(batchSize)
                    .withEndpoint(endpoint)
                    .withSendInterval(sendIntervalMillis)
                    .build());
        }
    }
}

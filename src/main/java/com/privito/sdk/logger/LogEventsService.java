/*
 * Queues log events and sends them in batches on a scheduled executor. Enqueuing an event
 * schedules a one-shot SendTask after sendIntervalMillis if none is pending, so events that arrive
 * within that window share a send. The task drains batches until less than a full batch remains.
 * The builder can be seeded from an existing service, so a reconfigured service keeps its
 * executor, its pending task and its queue contents.
 */
package com.privito.sdk.logger;

import android.text.TextUtils;

import com.privito.sdk.network.http.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class LogEventsService {

    private final long sendIntervalMillis;
    private final EventQueue queue;
    private final EventSender sender;
    private final ScheduledExecutorService executor;
    /**
     * Holds the pending send, or null before the first event; it is replaced once it has finished.
     */
    private ScheduledFuture scheduledTask;

    LogEventsService(EventSender sender, EventQueue queue, ScheduledExecutorService executor,
                     ScheduledFuture scheduledTask, long sendIntervalMillis) {
        this.queue = queue;
        this.sender = sender;
        this.executor = executor;
        this.scheduledTask = scheduledTask;
        this.sendIntervalMillis = sendIntervalMillis;
    }

    synchronized void enqueue(LogEvent event) {
        queue.offer(event);
        // Scheduling only when no task is pending keeps at most one send timer per service, and
        // events queued in the meantime wait for that task.
        if (scheduledTask == null || scheduledTask.isDone()) {
            scheduledTask = executor.schedule(new SendTask(), sendIntervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    LogEventsServiceBuilder builder() {
        return new LogEventsServiceBuilder(this);
    }

    static class LogEventsServiceBuilder {
        private String endpoint;
        private Integer batchSize;
        private Long sendIntervalMillis;
        private EventQueue.EventQueueBuilder queueBuilder;
        private ScheduledExecutorService executor;
        private ScheduledFuture scheduledTask;

        LogEventsServiceBuilder() {
        }

        LogEventsServiceBuilder(LogEventsService logEventsService) {
            this.queueBuilder = logEventsService.queue.builder();
            this.executor = logEventsService.executor;
            this.scheduledTask = logEventsService.scheduledTask;
        }

        LogEventsServiceBuilder withEndpoint(String newEndpoint) {
            endpoint = newEndpoint;
            return this;
        }

        LogEventsServiceBuilder withBatchSize(Integer newSendBatchSize) {
            batchSize = newSendBatchSize;
            return this;
        }

        LogEventsServiceBuilder withSendInterval(Long newSendIntervalMillis) {
            sendIntervalMillis = newSendIntervalMillis;
            return this;
        }

        LogEventsService build() {
            if (TextUtils.isEmpty(endpoint) || batchSize == null || sendIntervalMillis == null) {
                throw new IllegalArgumentException("endpoint, batchSize and sendInterval should be set!");
            }
            // Each build creates a fresh HttpClient and sender for the new endpoint.
            final EventSender newSender = new EventSender(new HttpClient(), endpoint);
            this.queueBuilder = (this.queueBuilder == null ? new EventQueue.EventQueueBuilder() : this.queueBuilder)
                    .withBatchSize(batchSize);
            // The default is a single background thread, so sends run one at a time.
            this.executor = executor == null ? Executors.newSingleThreadScheduledExecutor() : executor;
            return new LogEventsService(newSender, queueBuilder.build(), executor, scheduledTask,
                    sendIntervalMillis);
        }
    }

    class SendTask implements Runnable {
        @Override
        public void run() {
            // Keep sending while a full batch is waiting
            do {
                // With batch size 20 and 45 events queued, 20 are sent; 25 remain, so 20 more go;
                // the last 5 wait until the next enqueue schedules a task.
                sender.send(queue.drain());
            } while (queue.isBatchReady());
        }
    }
}

/*
 * Buffers LogEvent objects in a bounded blocking queue and hands them out in batches of at most
 * sendBatchSize. Producers call offer, while the sending side calls drain and then isBatchReady to
 * decide whether another full batch is waiting. The nested builder sizes the queue at batch size
 * times a multiplier. When it is rebuilt from an existing queue, it either reuses that queue or
 * moves its events into a new one.
 */
package com.privito.sdk.logger;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class EventQueue {
    final BlockingQueue<LogEvent> queue;
    private final int sendBatchSize;

    EventQueue(BlockingQueue<LogEvent> queue, int sendBatchSize) {
        this.queue = queue;
        this.sendBatchSize = sendBatchSize;
    }

    /**
     * Removes up to sendBatchSize events in queue order, and returns an empty list when nothing is
     * queued.
     */
    synchronized List<LogEvent> drain() {
        final List<LogEvent> events = new LinkedList<>();
        queue.drainTo(events, sendBatchSize);
        return events;
    }

    /**
     * Returns false without waiting when the queue is at capacity, so the event is dropped.
     */
    synchronized boolean offer(LogEvent event) {
        return queue.offer(event);
    }

    boolean isBatchReady() {
        return queue.size() >= sendBatchSize;
    }

    EventQueueBuilder builder() {
        return new EventQueueBuilder(this);
    }

    static class EventQueueBuilder {
        private Integer batchSize;
        private Integer queueMultiplier;
        private int originalBatchSize;
        private BlockingQueue<LogEvent> originalQueue;

        EventQueueBuilder() {
        }

        EventQueueBuilder(EventQueue queue) {
            this.originalBatchSize = queue.sendBatchSize;
            this.originalQueue = queue.queue;
        }

        EventQueueBuilder withBatchSize(Integer newSendBatchSize) {
            batchSize = newSendBatchSize;
            return this;
        }

        EventQueue build() {
            if (batchSize == null) {
                throw new IllegalArgumentException("batchSize should be set!");
            }
            if (queueMultiplier == null) {
                // Default queue capacity, counted in batches
                queueMultiplier = 10;
            }
            // With batchSize 20 and the default multiplier, the capacity is 200.
            final int newQueueSize = batchSize * queueMultiplier;
            return new EventQueue(createQueue(newQueueSize, batchSize), batchSize);
        }

        private BlockingQueue<LogEvent> createQueue(int newQueueSize, int newSendBatchSize) {
            if (originalQueue == null) {
                return new LinkedBlockingQueue<>(newQueueSize);
            }
            // Batch size sets capacity, so when it changes a new queue is made and up to its
            // capacity of pending events are moved over; otherwise the old queue and its events
            // are kept.
            if (originalBatchSize != newSendBatchSize) {
                final BlockingQueue<LogEvent> newQueue = new LinkedBlockingQueue<>(newQueueSize);
                originalQueue.drainTo(newQueue, newQueueSize);
                return newQueue;
            }
            return originalQueue;
        }
    }
}

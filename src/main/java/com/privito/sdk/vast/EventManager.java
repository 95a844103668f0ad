/*
 * One process-wide instance keeps each subscriber together with the set of action names it wants.
 * post may run on any thread and queues delivery on the main looper. There, the matching
 * subscribers are collected under the lock and then called in subscription order.
 */
package com.privito.sdk.vast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-process events of the VAST code (for example a video file finished caching): subscribers
 * name the actions they want and get them on the main thread.
 */
public final class EventManager {

    private static final EventManager instance = new EventManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<EventSubscriber, Set<String>> subscribers = new LinkedHashMap<>();

    private EventManager() {
    }

    public static EventManager getInstance() {
        return instance;
    }

    public synchronized void subscribe(EventSubscriber subscriber, String... actions) {
        if (subscriber != null) {
            // Subscribing again replaces the earlier action set, and a subscriber with no actions
            // gets no events.
            subscribers.put(subscriber, new HashSet<>(Arrays.asList(actions)));
        }
    }

    /**
     * A null or unknown subscriber is ignored.
     */
    public synchronized void unsubscribe(EventSubscriber subscriber) {
        if (subscriber != null) {
            subscribers.remove(subscriber);
        }
    }

    public void post(final String action, final Bundle extras) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Targets are copied under the lock and called outside it, so onEvent may
                // subscribe or unsubscribe without disturbing the loop.
                final List<EventSubscriber> targets = new ArrayList<>();
                synchronized (EventManager.this) {
                    for (Map.Entry<EventSubscriber, Set<String>> entry : subscribers.entrySet()) {
                        if (entry.getValue().contains(action)) {
                            targets.add(entry.getKey());
                        }
                    }
                }
                for (EventSubscriber target : targets) {
                    // All targets receive the same Bundle instance. A subscriber removed after the
                    // post but before this run is not called.
                    target.onEvent(action, extras);
                }
            }
        });
    }
}

/*
 * Stand-in for Google Analytics (play-services-analytics): nothing is sent anywhere; a tracker
 * keeps the hits it is sent, in order.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Sending only keeps a copy tagged with the tracking id; getSentHits below has no SDK
     * counterpart.
     */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<String, String>(hit);
        kept.put("tid", trackingId);
        hits.add(kept);
    }

    /** The hits sent so far. */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }
}

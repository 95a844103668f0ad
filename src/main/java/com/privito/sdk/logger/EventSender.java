/*
 * Serializes a batch of LogEvent objects into one JSON array and posts it to the configured
 * endpoint through HttpClient; LogEventsService calls send with each batch it drains.
 */
package com.privito.sdk.logger;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.privito.sdk.network.http.ByteArrayBody;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.Method;
import com.privito.sdk.network.http.Request;

class EventSender {

    private final HttpClient httpClient;
    private final String endpoint;

    EventSender(HttpClient httpClient, String endpoint) {
        this.httpClient = httpClient;
        this.endpoint = endpoint;
    }
    
    private static JSONArray toJsonArray(List<LogEvent> list) {
        final JSONArray result = new JSONArray();
        for (LogEvent event : list) {
            JSONObject jsonEvent = event.toJson();
            // Events whose toJson returned null are left out of the array.
            if (jsonEvent != null) {
                result.put(jsonEvent);
            }
        }
        return result;
    }

    void send(List<LogEvent> events) {
        // An empty batch produces no request.
        if (events.isEmpty()) {
            return;
        }
        try {
            JSONArray jsonArray = toJsonArray(events);
            // A failed request ends quietly, and the drained events are not put back in the queue.
            httpClient.execute(new Request.Builder()
                    .setMethod(Method.POST)
                    .setUrl(endpoint)
                    .setBody(new ByteArrayBody(jsonArray.toString(), "application/json"))
                    .build());
        } catch (IOException ignore) { }
    }
}

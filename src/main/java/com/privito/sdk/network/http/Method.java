/*
 * HTTP verbs a Request can use; toString gives the exact method name that HttpClient passes to
 * HttpURLConnection.setRequestMethod.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

public enum Method {
    GET,
    POST,
    PUT,
    DELETE;

    @NonNull
    @Override
    public final String toString() {
        // Each constant maps to its own upper-case name, so the result is the same as name().
        final String method;
        switch (this) {
            case GET:
                method = "GET";
                break;
            case POST:
                method = "POST";
                break;
            case PUT:
                method = "PUT";
                break;
            case DELETE:
                method = "DELETE";
                break;
            default:
                throw new IllegalArgumentException("Invalid http method: <" + this + ">");
        }
        return method;
    }
}

/*
 * Holds the handshake URL as a static field and a per-ad-unit endpoint map in a singleton.
 * setHandshakeUrl writes the private field through reflection after removing one trailing slash,
 * while putEndpoint adds a trailing slash, so 'x/' becomes the handshake 'x' and endpoint 'x' is
 * stored as 'x/'.
 */
package com.privito.sdk.banner;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.logger.Logger;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EndpointMap {

    public final static String ENDPOINT = "https://api.adnetwork.example";

    private static final EndpointMap INSTANCE = new EndpointMap();

    /**
     * Keep stops shrinking tools from removing or renaming the field, which setHandshakeUrl looks
     * up by name.
     */
    @Keep
    private static String handshakeURL = ENDPOINT;

    private final Map<String, String> endpointMap = new ConcurrentHashMap<>();

    public static EndpointMap getInstance() {
        return INSTANCE;
    }

    @NonNull
    public static String getHandshakeUrl() {
        return handshakeURL;
    }

    public static void setHandshakeUrl(@NonNull String handshakeURL) throws NoSuchFieldException, IllegalAccessException {
        Field field = EndpointMap.class.getDeclaredField("handshakeURL");
        field.setAccessible(true);

        if (handshakeURL.endsWith("/")) {
            handshakeURL = handshakeURL.substring(0, handshakeURL.length() - 1);
        }

        field.set(null, handshakeURL);
    }

    private EndpointMap() {
    }

    /**
     * A null id or endpoint is logged and ignored, leaving any earlier entry in place.
     */
    public void putEndpoint(@Nullable String adUnitId, @Nullable String endpoint) {
        if (adUnitId != null && endpoint != null) {
            endpoint = !endpoint.endsWith("/") ? endpoint + "/" : endpoint;
            endpointMap.put(adUnitId, endpoint);
        } else {
            Logger.debug("Not correct values for endpoint");
        }
    }

    @Nullable
    public String getEndpoint(@Nullable String adUnitId) {
        return endpointMap.containsKey(adUnitId) ? endpointMap.get(adUnitId) : null;
    }
}

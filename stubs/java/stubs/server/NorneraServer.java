/*
 * Stand-in, not the real thing: plays nornera's servers for the nornera SDK under
 * http://127.0.0.1:8765/nornera/<host>/<path> (the setting nornera_server_url): the maps server's
 * OAuth token, retail maps, map images, navigation graph and stores (areas), the location config
 * server, the geofences server and the ads analytics server. Holds only what a test or a run puts
 * into it; answers with nornera's error types ({"type": ...}) where it has nothing.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NorneraServer implements StubServer.Part {

  public static final String PREFIX = "/nornera/";
  private static final String MAPS = PREFIX + "maps.geoservice.example/api/v1";
  private static final Pattern RETAIL_PATH =
      Pattern.compile("/retails/([^/]+)/(retail_maps|navigation_graph|areas|retail_maps/([^/]+)/image/svg)");

  private static final class RetailData {
    final Map<String, JSONObject> maps = new LinkedHashMap<>();
    final Map<String, String> svgs = new HashMap<>();
    final List<JSONObject> stores = new ArrayList<>();
    JSONObject graph;
  }

  private final Map<String, String> clients = new ConcurrentHashMap<>();
  private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
  private final Map<String, RetailData> retails = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> locationConfigs = new ConcurrentHashMap<>();
  private final Map<String, JSONArray> geofences = new ConcurrentHashMap<>();
  private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
  private final List<JSONObject> adEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
  private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

  // Content

  public NorneraServer addMapsClient(String clientId, String secret) {
    clients.put(clientId, secret);
    return this;
  }

  /** Forgets every issued token, as when they expire. */
  public void expireTokens() {
    tokens.clear();
  }

  public NorneraServer addRetailMap(String retailId, String mapId, int floor, String svg) {
    RetailData retail = retail(retailId);
    try {
      retail.maps.put(mapId, new JSONObject().put("id", mapId).put("floor", floor).put("name", "Floor " + floor));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    if (svg != null) {
      retail.svgs.put(mapId, svg);
    }
    return this;
  }

  public NorneraServer addStore(String retailId, String storeId, String name, int floor) {
    try {
      retail(retailId).stores.add(new JSONObject().put("id", storeId).put("name", name).put("floor", floor));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  public NorneraServer setGraph(String retailId, JSONObject graph) {
    retail(retailId).graph = graph;
    return this;
  }

  public NorneraServer setLocationConfig(String appId, JSONObject config) {
    locationConfigs.put(appId, config);
    return this;
  }

  public NorneraServer setGeofences(String appId, JSONArray list) {
    geofences.put(appId, list);
    return this;
  }

  private RetailData retail(String retailId) {
    RetailData retail = retails.get(retailId);
    if (retail == null) {
      retail = new RetailData();
      retails.put(retailId, retail);
    }
    return retail;
  }

  // What was received

  /** The bodies of the location config requests, in order. */
  public List<String> getReceived() {
    return new ArrayList<>(received);
  }

  public List<JSONObject> getAdEvents() {
    return new ArrayList<>(adEvents);
  }

  /** How many requests reached the path (below /nornera/). */
  public int hits(String path) {
    AtomicInteger count = hits.get(path);
    return count == null ? 0 : count.get();
  }

  @Override
  public void register(StubServer server) {
    server.route(PREFIX, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          dispatch(exchange);
        } catch (JSONException e) {
          StubServer.send(exchange, 400, "application/json", error("request.invalid_json", e.getMessage()));
        }
      }
    });
  }

  private void dispatch(HttpExchange exchange) throws IOException, JSONException {
    String path = exchange.getRequestURI().getRawPath();
    String local = path.substring(PREFIX.length());
    AtomicInteger count = hits.get(local);
    if (count == null) {
      hits.putIfAbsent(local, new AtomicInteger());
      count = hits.get(local);
    }
    count.incrementAndGet();
    String method = exchange.getRequestMethod();
    if (path.equals(MAPS + "/oauth/token") && method.equals("POST")) {
      token(exchange);
    } else if (path.startsWith(MAPS + "/retails/") && method.equals("GET")) {
      maps(exchange, path.substring(MAPS.length()));
    } else if (local.equals("sdk.adplatform.example/v3/location_config") && method.equals("POST")) {
      locationConfig(exchange);
    } else if (local.equals("ads.geoservice.example/api/v3/geofences") && method.equals("GET")) {
      String appId = exchange.getRequestHeaders().getFirst("X-App-Id");
      JSONArray list = appId != null ? geofences.get(appId) : null;
      if (list == null) {
        StubServer.send(exchange, 404, "application/json", error("geofences.not_found", "No geofences"));
      } else {
        StubServer.send(exchange, 200, "application/json", new JSONObject().put("geofences", list).toString());
      }
    } else if (local.equals("analytics.adnetwork.example/ads/v1") && method.equals("POST")) {
      adEvents.add(new JSONObject(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8)));
      StubServer.send(exchange, 200, "application/json", "{}");
    } else {
      StubServer.send(exchange, 404, "application/json", error("endpoint.not_found", path));
    }
  }

  private void token(HttpExchange exchange) throws IOException, JSONException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(StubServer.readBody(exchange), StandardCharsets.UTF_8).split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
      }
    }
    String secret = clients.get(String.valueOf(form.get("client_id")));
    if (!"client_credentials".equals(form.get("grant_type")) || secret == null || !secret.equals(form.get("client_secret"))) {
      StubServer.send(exchange, 401, "application/json", error("auth.invalid_client", "Unknown client"));
      return;
    }
    String token = UUID.randomUUID().toString();
    tokens.add(token);
    StubServer.send(exchange, 200, "application/json",
        new JSONObject().put("access_token", token).put("token_type", "bearer").toString());
  }

  private void maps(HttpExchange exchange, String path) throws IOException, JSONException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
      StubServer.send(exchange, 401, "application/json", error("auth.invalid_token", "Invalid token"));
      return;
    }
    Matcher matcher = RETAIL_PATH.matcher(path);
    RetailData retail = matcher.matches() ? retails.get(matcher.group(1)) : null;
    if (retail == null) {
      StubServer.send(exchange, 404, "application/json", error("retail.not_found", "Retail not found"));
      return;
    }
    String what = matcher.group(2);
    if (what.equals("retail_maps")) {
      StubServer.send(exchange, 200, "application/json",
          new JSONObject().put("retail_maps", new JSONArray(retail.maps.values())).toString());
    } else if (what.equals("areas")) {
      StubServer.send(exchange, 200, "application/json", new JSONObject().put("stores", new JSONArray(retail.stores)).toString());
    } else if (what.equals("navigation_graph")) {
      if (retail.graph == null) {
        StubServer.send(exchange, 404, "application/json", error("retail.graph_not_found", "No navigation graph"));
      } else {
        StubServer.send(exchange, 200, "application/json", retail.graph.toString());
      }
    } else {
      String mapId = matcher.group(3);
      if (!retail.maps.containsKey(mapId)) {
        StubServer.send(exchange, 404, "application/json", error("retail_map.not_found", "Retail map not found"));
      } else if (!retail.svgs.containsKey(mapId)) {
        StubServer.send(exchange, 404, "application/json", error("retail_map.vector_image_not_found", "No image"));
      } else {
        StubServer.send(exchange, 200, "image/svg+xml", retail.svgs.get(mapId));
      }
    }
  }

  private void locationConfig(HttpExchange exchange) throws IOException, JSONException {
    String body = new String(StubServer.readBody(exchange), StandardCharsets.UTF_8);
    received.add(body);
    JSONObject request = new JSONObject(body);
    JSONObject config = request.has("app_id") ? locationConfigs.get(request.getString("app_id")) : null;
    if (config == null) {
      StubServer.send(exchange, 403, "application/json", error("config.unknown_app", "Unknown app id"));
    } else {
      StubServer.send(exchange, 200, "application/json", config.toString());
    }
  }

  private static String error(String type, String message) {
    try {
      return new JSONObject().put("type", type).put("message", message).toString();
    } catch (JSONException e) {
      return "{}";
    }
  }
}

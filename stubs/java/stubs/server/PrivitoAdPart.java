/*
 * Stand-in, not the real thing: plays the privito ad server (handshake, mediation, getAd, the
 * impression/click/reportClientAd/videoCompleted reports, the tracking GETs) and the insights
 * config server that the SDK names. It answers from what each request carries: a key for the
 * handshake, an HTML creative built for the requested ad place and size, tracking URLs of its own,
 * no fill for an ad unit set up for none, ERROR for one set up as failing, a client network first
 * for one set up so when the SDK lists that network. It keeps every request it gets, in order.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PrivitoAdPart implements StubServer.Part {

  /** The path the app's privito settings name. */
  public static final String PREFIX = "/privito";

  private static final String BASE = "http://127.0.0.1:" + StubServer.PORT + PREFIX;
  private static final int KEY_TTL_MINUTES = 60;

  /** One request the part received. */
  public static final class Received {
    public final String method;
    public final String path;
    public final String query;
    public final String body;

    Received(String method, String path, String query, String body) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.body = body;
    }

    public JSONObject json() throws JSONException {
      return new JSONObject(body);
    }
  }

  private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
  /** The keys handed out; kept across restarts of the stand-in, as the real server keeps them. */
  private static final Set<String> keys = Collections.synchronizedSet(new HashSet<String>());
  private final Set<String> withoutFill = Collections.synchronizedSet(new HashSet<String>());
  private final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
  private final Set<String> throughGetAd = Collections.synchronizedSet(new HashSet<String>());
  private final Map<String, String> clientNetworks = Collections.synchronizedMap(new HashMap<String, String>());
  private final Map<String, JSONObject> clientSettings = Collections.synchronizedMap(new HashMap<String, JSONObject>());
  private final Map<String, Integer> delaySeconds = Collections.synchronizedMap(new HashMap<String, Integer>());
  private final Map<String, Integer> refreshSeconds = Collections.synchronizedMap(new HashMap<String, Integer>());

  /** The ad unit gets no ad (EMPTY). */
  public PrivitoAdPart withoutFill(String adUnitId) {
    withoutFill.add(adUnitId);
    return this;
  }

  /** The server answers the ad unit's mediation calls with ERROR. */
  public PrivitoAdPart failing(String adUnitId) {
    failing.add(adUnitId);
    return this;
  }

  /** The ad unit's ad comes through a GET_SERVER_AD command and a getAd call. */
  public PrivitoAdPart throughGetAd(String adUnitId) {
    throughGetAd.add(adUnitId);
    return this;
  }

  /** The ad unit's mediation tries this client network first when the SDK lists it as available. */
  public PrivitoAdPart clientNetwork(String adUnitId, String adNetworkId) {
    clientNetworks.put(adUnitId, adNetworkId);
    return this;
  }

  /** As clientNetwork, with the settings the network's adapter reads. */
  public PrivitoAdPart clientNetwork(String adUnitId, String adNetworkId, JSONObject settings) {
    clientSettings.put(adUnitId, settings);
    return clientNetwork(adUnitId, adNetworkId);
  }

  /** The delay before an interstitial's delayed show. */
  public PrivitoAdPart delaySeconds(String adUnitId, int seconds) {
    delaySeconds.put(adUnitId, seconds);
    return this;
  }

  public PrivitoAdPart refreshSeconds(String adUnitId, int seconds) {
    refreshSeconds.put(adUnitId, seconds);
    return this;
  }

  /** The requests received for the given call ("impression", "v4/handshake" or "track/click"). */
  public List<Received> received(String name) {
    List<Received> result = new ArrayList<>();
    synchronized (received) {
      for (Received r : received) {
        if (r.path.equals("/" + name) || r.path.equals("/api/" + name)) {
          result.add(r);
        }
      }
    }
    return result;
  }

  @Override
  public void register(StubServer server) {
    server.route(PREFIX + "/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          answer(exchange);
        } catch (JSONException e) {
          StubServer.send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
          StubServer.send(exchange, 500, "text/plain", String.valueOf(e));
        }
      }
    });
  }

  private void answer(HttpExchange exchange) throws IOException, JSONException {
    String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
    String query = exchange.getRequestURI().getRawQuery();
    String body = new String(StubServer.readBody(exchange), StandardCharsets.UTF_8);
    received.add(new Received(exchange.getRequestMethod(), path, query, body));

    if (path.equals("/v4/handshake")) {
      String adUnitId = queryParameter(query, "adPlaceId");
      JSONObject request = new JSONObject(body);
      if (adUnitId == null || !adUnitId.equals(request.getJSONObject("adPlace").optString("id"))) {
        json(exchange, new JSONObject().put("status", "ERROR").put("message", "unknown ad place"));
        return;
      }
      String key = "key-" + UUID.randomUUID();
      keys.add(key);
      json(exchange, new JSONObject().put("status", "OK")
          .put("handshake", handshake(key))
          .put("endpoint", BASE + "/api/")
          .put("settings", PrivitoNativePart.settings(adUnitId, request.getJSONObject("adPlace").optString("type"))));
    } else if (path.startsWith("/api/")) {
      JSONObject request = new JSONObject(body);
      String key = request.has("handshake") ? request.getJSONObject("handshake").optString("key") : null;
      if (key == null || !keys.contains(key)) {
        json(exchange, new JSONObject().put("status", "ERROR").put("message", "no valid handshake key"));
        return;
      }
      String name = path.substring("/api/".length());
      if (name.equals("mediation")) {
        mediation(exchange, request, key);
      } else if (name.equals("getAd")) {
        JSONObject adPlace = request.getJSONObject("adPlace");
        json(exchange, new JSONObject().put("status", "OK").put("handshake", handshake(key))
            .put("ad", new JSONObject().put("command", "SHOW_AD")
                .put("params", showAdParams(adPlace, request.getString("mediationToken")))));
      } else if (name.equals("impression") || name.equals("click") || name.equals("reportClientAd")
          || name.equals("videoCompleted")) {
        json(exchange, new JSONObject().put("status", "OK").put("handshake", handshake(key)));
      } else {
        StubServer.send(exchange, 404, "text/plain", "unknown call " + name);
      }
    } else if (path.startsWith("/track/")) {
      StubServer.send(exchange, 200, "text/plain", "");
    } else if (path.equals("/landing")) {
      StubServer.send(exchange, 200, "text/html", "<html><body>Advertiser page for "
          + escape(queryParameter(query, "adPlace")) + "</body></html>");
    } else if (path.equals("/insights/config")) {
      insightsConfig(exchange);
    } else if (path.equals("/insights/upload")) {
      StubServer.send(exchange, 200, "text/plain", "");
    } else {
      StubServer.send(exchange, 404, "text/plain", "not found");
    }
  }

  private void mediation(HttpExchange exchange, JSONObject request, String key) throws IOException, JSONException {
    JSONObject adPlace = request.getJSONObject("adPlace");
    String adUnitId = adPlace.getString("id");
    if (failing.contains(adUnitId)) {
      json(exchange, new JSONObject().put("status", "ERROR").put("message", "ad place " + adUnitId + " is failing"));
      return;
    }
    if (withoutFill.contains(adUnitId)) {
      json(exchange, new JSONObject().put("status", "EMPTY").put("handshake", handshake(key)));
      return;
    }
    String token = "token-" + UUID.randomUUID();
    JSONObject command;
    if (throughGetAd.contains(adUnitId)) {
      command = new JSONObject().put("command", "GET_SERVER_AD")
          .put("params", new JSONObject().put("requestData", adUnitId));
    } else {
      command = new JSONObject().put("command", "SHOW_AD").put("params", showAdParams(adPlace, token));
    }
    JSONArray commands = new JSONArray();
    String network = clientNetworks.get(adUnitId);
    JSONArray available = request.getJSONObject("inventory").getJSONObject("sdk").optJSONArray("clientAdapters");
    for (int i = 0; network != null && available != null && i < available.length(); i++) {
      if (network.equals(available.optString(i))) {
        commands.put(new JSONObject().put("command", "GET_CLIENT_AD")
            .put("params", new JSONObject().put("adNetworkId", network).put("adNetworkSettings", clientSettings.containsKey(adUnitId) ? clientSettings.get(adUnitId) : new JSONObject())));
      }
    }
    commands.put(command);
    Integer refresh = refreshSeconds.get(adUnitId);
    Integer delay = delaySeconds.get(adUnitId);
    json(exchange, new JSONObject().put("status", "OK").put("handshake", handshake(key))
        .put("mediationToken", token)
        .put("adPlaceSettings", new JSONObject()
            .put("refreshInterval", refresh == null ? 30 : refresh)
            .put("delayInterval", delay == null ? 0 : delay))
        .put("mediation", commands));
  }

  /** An HTML creative for the ad place, with tracking URLs naming the token. */
  private static JSONObject showAdParams(JSONObject adPlace, String token) throws JSONException {
    String adUnitId = adPlace.getString("id");
    JSONObject size = adPlace.optJSONObject("size");
    int width = size == null ? 0 : size.optInt("w");
    int height = size == null ? 0 : size.optInt("h");
    String landing = BASE + "/landing?adPlace=" + encode(adUnitId);
    String html = "<div style=\"width:100%;height:100%;background:#1565c0;color:#ffffff;"
        + "font:bold 16px sans-serif;display:flex;align-items:center;justify-content:center\""
        + " onclick=\"mraid.open('" + landing + "')\">Ad " + escape(adUnitId) + " " + width + "x" + height + "</div>";
    String tracking = "?token=" + encode(token) + "&adPlace=" + encode(adUnitId);
    return PrivitoNativePart.showAdParams(adUnitId, token, new JSONObject()
        .put("adNetworkId", "privito")
        .put("html", html)
        .put("callbacks", new JSONObject()
            .put("impression", new JSONArray().put(BASE + "/track/impression" + tracking))
            .put("click", new JSONArray().put(BASE + "/track/click" + tracking))));
  }

  private static void insightsConfig(HttpExchange exchange) throws IOException, JSONException {
    String publicKey;
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
    JSONObject config = new JSONObject()
        .put("encryptionKey", publicKey)
        .put("endpointUrl", BASE + "/insights/upload")
        .put("sendInterval", 24L * 60 * 60 * 1000)
        .put("sendLimitBytes", 1000000)
        .put("ttl", 24L * 60 * 60 * 1000)
        .put("collectedSignalsTtl", 120960000L)
        .put("collectionState", "DISABLED")
        .put("signals", new JSONArray());
    StubServer.send(exchange, 200, "application/json", config.toString());
  }

  private static JSONObject handshake(String key) throws JSONException {
    return new JSONObject().put("key", key).put("ttl", KEY_TTL_MINUTES);
  }

  private static void json(HttpExchange exchange, JSONObject answer) throws IOException {
    StubServer.send(exchange, 200, "application/json", answer.toString());
  }

  private static String queryParameter(String query, String name) throws IOException {
    if (query == null) {
      return null;
    }
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals(name)) {
        return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
      }
    }
    return null;
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String escape(String value) {
    return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&#39;").replace("\"", "&quot;");
  }
}

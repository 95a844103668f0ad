/*
 * Stand-in, not the real thing: plays the nornera ad server (POST .../api/v3/ad_for) under
 * http://127.0.0.1:8765/nornera/adserver.adnetwork.example/ (the setting nornera_server_url).
 * Each ad request gets an ad built from what it asks: a display ad (HTML sized to the banner type)
 * or a native ad (title, text, icon and image served here as plain PNGs); an ad unit set up
 * without fill gets nornera's "no_fill" error, a request without ads key or ad unit "request.invalid".
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NorneraAdServerPart implements StubServer.Part {

  public static final String PREFIX = NorneraServer.PREFIX + "adserver.adnetwork.example/";
  private static final String BASE = "http://127.0.0.1:" + StubServer.PORT + PREFIX;

  private final Set<String> withoutFill = Collections.synchronizedSet(new HashSet<String>());
  private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

  /** The ad unit gets no ad. */
  public NorneraAdServerPart withoutFill(String adUnitId) {
    withoutFill.add(adUnitId);
    return this;
  }

  /** The ad requests received, as sent. */
  public List<JSONObject> getRequests() {
    synchronized (requests) {
      return new ArrayList<>(requests);
    }
  }

  @Override
  public void register(StubServer server) {
    server.route(PREFIX, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          dispatch(exchange);
        } catch (JSONException e) {
          send(exchange, 400, error("request.invalid_json", e.getMessage()));
        }
      }
    });
  }

  private void dispatch(HttpExchange exchange) throws IOException, JSONException {
    String local = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
    if (local.equals("api/v3/ad_for") && exchange.getRequestMethod().equals("POST")) {
      JSONObject request = new JSONObject(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8));
      requests.add(request);
      adFor(exchange, request);
    } else if (local.startsWith("image/") && local.endsWith(".png")) {
      boolean icon = local.startsWith("image/icon");
      StubServer.send(exchange, 200, "image/png", png(icon ? 64 : 320, icon ? 64 : 160, icon ? 0xFF8F00 : 0x2E7D32));
    } else if (local.startsWith("click/")) {
      StubServer.send(exchange, 200, "text/html", "<html><body>Clicked</body></html>".getBytes(StandardCharsets.UTF_8));
    } else {
      send(exchange, 404, error("endpoint.not_found", local));
    }
  }

  private void adFor(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
    String adsKey = request.optString("ads_key", "");
    String adUnitId = request.optString("ad_unit_id", "");
    String type = request.optString("type", "");
    if (adsKey.isEmpty() || adUnitId.isEmpty()) {
      send(exchange, 400, error("request.invalid", "ads_key and ad_unit_id are needed"));
      return;
    }
    if (withoutFill.contains(adUnitId)) {
      send(exchange, 404, error("no_fill", "No ad for " + adUnitId));
      return;
    }
    String id = UUID.randomUUID().toString();
    String clickUrl = BASE + "click/" + id;
    JSONArray keywords = request.optJSONArray("keywords");
    String about = keywords == null || keywords.length() == 0 ? adUnitId : keywords.join(", ").replace("\"", "");
    JSONObject ad = new JSONObject().put("id", id).put("click_url", clickUrl).put("video", false);
    if (type.equals("native")) {
      ad.put("title", "Ad for " + adUnitId)
          .put("description", "About " + about)
          .put("cta", "Open")
          .put("icon_url", BASE + "image/icon-" + id + ".png")
          .put("image_url", BASE + "image/main-" + id + ".png");
    } else if (type.startsWith("display")) {
      int width = type.equals("display_banner_small") ? 320 : type.equals("display_banner_tablet") ? 728 : 0;
      int height = type.equals("display_banner_small") ? 50 : type.equals("display_banner_tablet") ? 90 : 0;
      ad.put("width", width).put("height", height)
          .put("html", "<html><body style=\"margin:0\"><a href=\"" + clickUrl + "\" style=\"display:block;"
              + "width:100%;height:100%;background:#6a1b9a;color:#ffffff;font:bold 14px sans-serif\">"
              + escape(adUnitId) + ": " + escape(about) + "</a></body></html>");
    } else {
      send(exchange, 400, error("request.invalid", "Unknown ad type " + type));
      return;
    }
    send(exchange, 200, ad);
  }

  private static String error(String type, String message) {
    return "{\"type\":" + JSONObject.quote(type) + ",\"message\":" + JSONObject.quote(message) + "}";
  }

  private static void send(HttpExchange exchange, int code, Object body) throws IOException {
    StubServer.send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** A PNG of one colour. */
  private static byte[] png(int width, int height, int rgb) throws IOException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < height; y++) {
      raw.write(0);
      for (int x = 0; x < width; x++) {
        raw.write(rgb >> 16);
        raw.write(rgb >> 8);
        raw.write(rgb);
      }
    }
    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(deflated);
    deflater.write(raw.toByteArray());
    deflater.close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    writeInt(header, width);
    writeInt(header, height);
    header.write(new byte[] {8, 2, 0, 0, 0});
    chunk(out, "IHDR", header.toByteArray());
    chunk(out, "IDAT", deflated.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
    writeInt(out, data.length);
    byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
    out.write(typeBytes);
    out.write(data);
    CRC32 crc = new CRC32();
    crc.update(typeBytes);
    crc.update(data);
    writeInt(out, (int) crc.getValue());
  }

  private static void writeInt(ByteArrayOutputStream out, int value) {
    out.write(value >>> 24);
    out.write(value >>> 16);
    out.write(value >>> 8);
    out.write(value);
  }
}

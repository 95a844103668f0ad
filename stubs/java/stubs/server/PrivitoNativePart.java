/*
 * Stand-in, not the real thing: the native and video side of the privito ad server. PrivitoAdPart
 * asks it for the handshake settings and SHOW_AD params of NATIVE and VIDEO ad places (their type
 * comes with the handshake); this part serves what those answers point at: the ad's images (small
 * solid PNGs drawn here), its video file, VAST tags, the dynamic native template (not modified
 * when asked with its ETag), tracking URLs, and it takes the remote logger's batches. It also
 * plays an insights server that collects the lifecycle signals (config with a key pair of its own;
 * uploads decrypted with it). It keeps every request it gets, in order.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public final class PrivitoNativePart implements StubServer.Part {

  public static final String PREFIX = PrivitoAdPart.PREFIX + "/native";
  public static final String BASE = "http://127.0.0.1:" + StubServer.PORT + PREFIX;

  /** Ad place id to the type its handshake named (NATIVE, VIDEO, ...). */
  private static final Map<String, String> types = new ConcurrentHashMap<>();

  /** One request the part received. */
  public static final class Received {
    public final String method;
    public final String path;
    public final String body;

    Received(String method, String path, String body) {
      this.method = method;
      this.path = path;
      this.body = body;
    }
  }

  private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
  private final List<String> uploadedSignals = Collections.synchronizedList(new ArrayList<String>());
  private KeyPair insightsKeys;

  /** The signal arrays the insights uploads carried, decrypted with this part's private key. */
  public List<String> uploadedSignals() {
    return new ArrayList<>(uploadedSignals);
  }

  /** Native ad places whose ads carry a VAST video. */
  private static final java.util.Set<String> withVideo = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  /** The native ad place's ads carry a video (VAST), and the mediation answer allows it. */
  public PrivitoNativePart withVideo(String adUnitId) {
    withVideo.add(adUnitId);
    return this;
  }

  static boolean hasVideo(String adUnitId) {
    return withVideo.contains(adUnitId);
  }

  /** Called by PrivitoAdPart on each handshake: the ad place's settings for its type. */
  static JSONObject settings(String adUnitId, String type) throws JSONException {
    types.put(adUnitId, String.valueOf(type));
    JSONObject settings = new JSONObject();
    if ("NATIVE".equals(type)) {
      settings.put("IN_FEED", new JSONObject().put("startPositions", new JSONArray().put(2)).put("period", 5))
          .put("AD_POOL_IN_FEED", new JSONObject().put("capacity",
              new JSONObject().put("min", 1).put("max", 2).put("maxVideo", 0)).put("ttl", 1800))
          .put("TEMPLATE", new JSONObject().put("url", BASE + "/template"))
          .put("REMOTE_LOGGER", new JSONObject().put("endpoint", BASE + "/logs").put("level", "WARN")
              .put("batchSize", 2).put("sendInterval", 1));
    }
    return settings;
  }

  /** Called by PrivitoAdPart for a SHOW_AD: the params for a native or video ad place. */
  static JSONObject showAdParams(String adUnitId, String token, JSONObject htmlParams) throws JSONException {
    String type = types.get(adUnitId);
    String tracking = "?token=" + token + "&adPlace=" + adUnitId;
    if ("NATIVE".equals(type)) {
      return new JSONObject()
          .put("adNetworkId", "privito")
          .put("native", new JSONObject()
              .put("title", "Native ad " + adUnitId)
              .put("text", "An ad for the " + adUnitId + " place")
              .put("callToAction", "Install")
              .put("icon", new JSONObject().put("url", BASE + "/image/icon.png"))
              .put("image", new JSONObject().put("url", BASE + "/image/cover.png"))
              .put("starRating", new JSONObject().put("value", 4.5).put("scale", 5))
              .put("adChoice", new JSONObject().put("clickUrl", BASE + "/adchoice")
                  .put("icon", new JSONObject().put("url", BASE + "/image/adchoice.png")))
              .put("destinationUrl", BASE + "/landing?adPlace=" + adUnitId))
          .put("vast", withVideo.contains(adUnitId) ? vast(adUnitId, tracking) : null)
          .put("callbacks", htmlParams.getJSONObject("callbacks"));
    }
    if ("VIDEO".equals(type)) {
      return new JSONObject()
          .put("adNetworkId", "privito")
          .put("vast", vast(adUnitId, tracking))
          .put("callbacks", htmlParams.getJSONObject("callbacks"));
    }
    return htmlParams;
  }

  /** A VAST 3 inline ad with one MP4 file, tracking events and an icon, all on this part. */
  public static String vast(String adUnitId, String tracking) {
    String track = BASE + "/track/";
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"" + adUnitId + "\"><InLine>"
        + "<AdSystem version=\"1\">privito stand-in</AdSystem><AdTitle>Video " + adUnitId + "</AdTitle>"
        + "<Impression><![CDATA[" + track + "impression" + tracking + "]]></Impression>"
        + "<Creatives><Creative id=\"c1\" sequence=\"1\"><Linear skipoffset=\"00:00:05\"><Duration>00:00:10</Duration>"
        + "<TrackingEvents>"
        + "<Tracking event=\"start\"><![CDATA[" + track + "start" + tracking + "]]></Tracking>"
        + "<Tracking event=\"midpoint\"><![CDATA[" + track + "midpoint" + tracking + "]]></Tracking>"
        + "<Tracking event=\"complete\"><![CDATA[" + track + "complete" + tracking + "]]></Tracking>"
        + "</TrackingEvents>"
        + "<VideoClicks><ClickThrough><![CDATA[" + BASE + "/landing?adPlace=" + adUnitId + "]]></ClickThrough>"
        + "<ClickTracking><![CDATA[" + track + "click" + tracking + "]]></ClickTracking></VideoClicks>"
        + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
        + "<![CDATA[" + BASE + "/video/" + adUnitId + ".mp4]]></MediaFile></MediaFiles>"
        + "<Icons><Icon program=\"AdChoices\" width=\"20\" height=\"20\" offset=\"00:00:01\">"
        + "<StaticResource creativeType=\"image/png\"><![CDATA[" + BASE + "/image/adchoice.png]]></StaticResource>"
        + "<IconClicks><IconClickThrough><![CDATA[" + BASE + "/adchoice]]></IconClickThrough></IconClicks></Icon></Icons>"
        + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
  }

  /** The requests whose path (after the prefix) starts with the given one, e.g. "/track/complete". */
  public List<Received> received(String pathStart) {
    List<Received> result = new ArrayList<>();
    synchronized (received) {
      for (Received r : received) {
        if (r.path.startsWith(pathStart)) {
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
        } catch (JSONException | RuntimeException e) {
          StubServer.send(exchange, 500, "text/plain", String.valueOf(e));
        }
      }
    });
  }

  private void answer(HttpExchange exchange) throws IOException, JSONException {
    String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
    String body = new String(StubServer.readBody(exchange), StandardCharsets.UTF_8);
    received.add(new Received(exchange.getRequestMethod(), path, body));
    if (path.startsWith("/image/")) {
      StubServer.send(exchange, 200, "image/png", png(path));
    } else if (path.startsWith("/video/")) {
      // Bytes for the player to cache; the stand-in draws no real video.
      byte[] video = new byte[4096];
      for (int i = 0; i < video.length; i++) {
        video[i] = (byte) i;
      }
      StubServer.send(exchange, 200, "video/mp4", video);
    } else if (path.startsWith("/vast/")) {
      StubServer.send(exchange, 200, "application/xml", vast(path.substring("/vast/".length()), ""));
    } else if (path.equals("/template")) {
      exchange.getResponseHeaders().set("ETag", "\"template-1\"");
      exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
      if ("\"template-1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
        StubServer.send(exchange, 304, null, new byte[0]);
      } else {
        StubServer.send(exchange, 200, "application/json", template().toString());
      }
    } else if (path.equals("/insights/config")) {
      insightsConfig(exchange);
    } else if (path.equals("/insights/upload")) {
      for (String line : body.split("\n")) {
        if (!line.trim().isEmpty()) {
          uploadedSignals.add(decrypt(line.trim()));
        }
      }
      StubServer.send(exchange, 200, "text/plain", "");
    } else if (path.equals("/logs")) {
      new JSONArray(body);
      StubServer.send(exchange, 200, "application/json", "{}");
    } else if (path.startsWith("/track/") || path.equals("/adchoice") || path.equals("/landing")) {
      StubServer.send(exchange, 200, "text/plain", "");
    } else {
      StubServer.send(exchange, 404, "text/plain", "not found");
    }
  }

  /**
   * An insights config that collects the lifecycle signals the SDK sends (their keys are the ones
   * named in its code) and rotates the key at once, so collected signals are uploaded on the next
   * run. The key pair is this part's own.
   */
  private synchronized void insightsConfig(HttpExchange exchange) throws IOException, JSONException {
    try {
      if (insightsKeys == null) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        insightsKeys = generator.generateKeyPair();
      }
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
    JSONArray signals = new JSONArray();
    for (String key : new String[]{"68C60C9D9DF61B17438427D45879201A", "EF0F9CF00816F57521371D517C73FE06"}) {
      signals.put(new JSONObject().put("key", key).put("state", "ENABLED"));
    }
    JSONObject config = new JSONObject()
        .put("encryptionKey", Base64.getEncoder().encodeToString(insightsKeys.getPublic().getEncoded()))
        .put("endpointUrl", BASE + "/insights/upload")
        .put("sendInterval", 1)
        .put("sendLimitBytes", 1000000)
        .put("ttl", 24L * 60 * 60 * 1000)
        .put("collectedSignalsTtl", 24L * 60 * 60 * 1000)
        .put("collectionState", "ENABLED")
        .put("signals", signals);
    StubServer.send(exchange, 200, "application/json", config.toString());
  }

  /** One upload line: Base64 of RSA blocks (PKCS#1), each holding a part of a JSON array. */
  private synchronized String decrypt(String line) throws IOException {
    try {
      byte[] data = Base64.getMimeDecoder().decode(line);
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, insightsKeys.getPrivate());
      ByteArrayOutputStream plain = new ByteArrayOutputStream();
      for (int offset = 0; offset < data.length; offset += 256) {
        plain.write(cipher.doFinal(data, offset, Math.min(256, data.length - offset)));
      }
      return new String(plain.toByteArray(), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | RuntimeException e) {
      return "undecryptable: " + e;
    }
  }

  /** A vertical layout naming every view a native ad binds. */
  private static JSONArray template() throws JSONException {
    JSONArray children = new JSONArray()
        .put(new JSONObject().put("type", "TextView").put("name", "native_ad_title").put("width", "match")
            .put("textSize", 16).put("textColor", "#212121"))
        .put(new JSONObject().put("type", "TextView").put("name", "native_ad_attribution").put("background", "#ffb300"))
        .put(new JSONObject().put("type", "ImageView").put("name", "native_ad_icon").put("width", 48).put("height", 48))
        .put(new JSONObject().put("type", "TextView").put("name", "native_ad_text").put("width", "match"))
        .put(new JSONObject().put("type", "FrameLayout").put("name", "native_ad_media_container").put("width", "match")
            .put("children", new JSONArray().put(new JSONObject().put("type", "ImageView").put("name", "native_ad_image")
                .put("width", "match"))))
        .put(new JSONObject().put("type", "RatingBar").put("name", "native_ad_star_rating"))
        .put(new JSONObject().put("type", "FrameLayout").put("name", "native_ad_choices_container")
            .put("children", new JSONArray().put(new JSONObject().put("type", "ImageView").put("name", "native_ad_choices_icon")
                .put("width", 16).put("height", 16))))
        .put(new JSONObject().put("type", "TextView").put("name", "native_ad_call_to_action").put("background", "#1e88e5")
            .put("textColor", "#ffffff").put("padding", 8));
    return new JSONArray().put(new JSONObject().put("meta", new JSONObject().put("orientation", "DEFAULT"))
        .put("type", "LinearLayout").put("orientation", "vertical").put("padding", 8).put("background", "#ffffff")
        .put("children", children));
  }

  /** A 16x16 PNG of one colour, the colour told by the name. */
  private static byte[] png(String path) throws IOException {
    Color color = path.contains("icon") ? new Color(0x43a047) : path.contains("adchoice") ? new Color(0x8e24aa) : new Color(0xe53935);
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 16; x++) {
      for (int y = 0; y < 16; y++) {
        image.setRGB(x, y, color.getRGB());
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }
}

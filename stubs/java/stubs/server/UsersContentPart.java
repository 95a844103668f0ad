/*
 * Stand-in, not the real thing: plays the users' content server (shared photos, likes, reports,
 * deletions and the author ranking) that the app's getAdditionalData() names. It keeps what it is
 * sent in memory and answers from that: an author is known by sha256 of the account e-mail, likes
 * are counted, deleted photos are marked. Requests are checked against the app's "h" hash.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public final class UsersContentPart implements StubServer.Part {

  /** The path the app's users-content setting names. */
  public static final String PREFIX = "/usersContent";

  /** The "All" entry of the app's category list: it asks for its icon too. */
  private static final int ALL_CATEGORIES_ID = 1024;

  public static final class Photo {
    public final int id;
    public final String authorHash;
    public final String name;
    public final int categoryId;
    public final boolean accepted;
    public final String publishDatetime;
    public final byte[] jpeg;
    public int likesCount;
    public boolean important;
    public boolean blocked;
    public boolean deleted;
    String modified;

    Photo(int id, String authorHash, String name, int categoryId, boolean accepted, String publishDatetime, byte[] jpeg) {
      this.id = id;
      this.authorHash = authorHash;
      this.name = name;
      this.categoryId = categoryId;
      this.accepted = accepted;
      this.publishDatetime = publishDatetime;
      this.jpeg = jpeg;
    }
  }

  public static final class Author {
    public final String authorHash;
    public String name;
    public String photoUri;

    Author(String authorHash, String name, String photoUri) {
      this.authorHash = authorHash;
      this.name = name;
      this.photoUri = photoUri;
    }
  }

  public static final class Report {
    public final int photoId;
    public final int issue;

    Report(int photoId, int issue) {
      this.photoId = photoId;
      this.issue = issue;
    }
  }

  private final Map<Integer, String> categories = new LinkedHashMap<Integer, String>();
  private final Map<Integer, String> categoriesModified = new HashMap<Integer, String>();
  private final Map<Integer, Photo> photos = new LinkedHashMap<Integer, Photo>();
  private final Map<String, Author> authors = new LinkedHashMap<String, Author>();
  private final List<Report> reports = new ArrayList<Report>();
  private int nextPhotoId = 1;
  private boolean unavailable;
  private long lastStamp;

  @Override
  public void register(StubServer server) {
    server.route(PREFIX + "/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          answer(exchange);
        } catch (RuntimeException e) {
          StubServer.send(exchange, 500, "text/plain", "error: " + e);
        }
      }
    });
  }

  // --- what the server holds ----------------------------------------------------------------

  public synchronized UsersContentPart addCategory(int id, String name) {
    categories.put(id, name);
    categoriesModified.put(id, stamp());
    return this;
  }

  /** A photo that another user has published (the same as an accepted addPhoto). */
  public synchronized Photo addPhoto(String author, String name, int categoryId, byte[] jpeg) {
    return storePhoto(author, name, categoryId, true, jpeg);
  }

  public synchronized Photo photo(int id) {
    return photos.get(id);
  }

  public synchronized List<Photo> photos() {
    return new ArrayList<Photo>(photos.values());
  }

  public synchronized Author author(String authorHash) {
    return authors.get(authorHash);
  }

  public synchronized List<Report> reports() {
    return new ArrayList<Report>(reports);
  }

  /** An outage: while set, every request gets 503 and changes nothing. */
  public synchronized void setUnavailable(boolean unavailable) {
    this.unavailable = unavailable;
  }

  /** The server side's own moderation: a blocked photo is listed with blocked=1. */
  public synchronized void block(int id) {
    Photo photo = photos.get(id);
    photo.blocked = true;
    photo.modified = stamp();
  }

  // --- the exchanges ------------------------------------------------------------------------

  private synchronized void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(PREFIX.length() + 1);
    Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
    if (unavailable) {
      StubServer.readBody(exchange);
      StubServer.send(exchange, 503, "text/plain", "unavailable");
      return;
    }
    if (path.equals("currentDatetime.py")) {
      text(exchange, stamp());
    } else if (path.equals("getCategories.py")) {
      String since = checked(q, "modifyDatetime");
      StringBuilder json = new StringBuilder("[");
      for (Map.Entry<Integer, String> category : categories.entrySet()) {
        if (since != null && categoriesModified.get(category.getKey()).compareTo(since) >= 0) {
          comma(json).append("{\"id\":").append(category.getKey()).append(",\"name\":").append(quote(category.getValue())).append('}');
        }
      }
      json(exchange, json.append(']'));
    } else if (path.equals("getPhotos.py")) {
      String since = checked(q, "modifyDatetime");
      StringBuilder json = new StringBuilder("[");
      for (Photo photo : photos.values()) {
        if (since != null && photo.modified.compareTo(since) >= 0) {
          comma(json).append("{\"id\":").append(photo.id)
              .append(",\"authorHash\":").append(quote(photo.authorHash))
              .append(",\"name\":").append(quote(photo.name))
              .append(",\"categoryId\":").append(photo.categoryId)
              .append(",\"likesCount\":").append(photo.likesCount)
              .append(",\"important\":").append(photo.important ? 1 : 0)
              .append(",\"publishDatetime\":").append(quote(photo.publishDatetime))
              .append(",\"blocked\":").append(photo.blocked ? 1 : 0)
              .append(",\"deleted\":").append(photo.deleted ? 1 : 0).append('}');
        }
      }
      json(exchange, json.append(']'));
    } else if (path.equals("addPhoto.py")) {
      String author = q.get("author");
      String name = q.get("name");
      byte[] body = StubServer.readBody(exchange);
      if (!"POST".equals(exchange.getRequestMethod()) || author == null || name == null
          || !hashOk(q, author + name) || body.length == 0) {
        text(exchange, "error");
        return;
      }
      storePhoto(author, name, parseInt(q.get("categoryId"), 0), "1".equals(q.get("accepted")), body);
      text(exchange, "ok");
    } else if (path.equals("like.py")) {
      Photo photo = checkedPhoto(q);
      if (photo == null) {
        text(exchange, "error");
        return;
      }
      photo.likesCount++;
      photo.modified = stamp();
      text(exchange, "ok");
    } else if (path.equals("report.py")) {
      Photo photo = checkedPhoto(q);
      int issue = parseInt(q.get("issue"), -1);
      if (photo == null || issue < 0) {
        text(exchange, "error");
        return;
      }
      reports.add(new Report(photo.id, issue));
      text(exchange, "ok");
    } else if (path.equals("delete.py")) {
      Photo photo = checkedPhoto(q);
      String author = q.get("author");
      if (photo == null || author == null || !sha256(author).equalsIgnoreCase(photo.authorHash)) {
        text(exchange, "error");
        return;
      }
      photo.deleted = true;
      photo.modified = stamp();
      text(exchange, "ok");
    } else if (path.equals("getAuthorRanks.py")) {
      String author = q.get("author");
      String name = q.get("name");
      String photoUri = q.get("photoUri");
      if (author == null || name == null || photoUri == null || !hashOk(q, author + name + photoUri)) {
        text(exchange, "error");
        return;
      }
      String me = sha256(author);
      Author known = authors.get(me);
      if (known == null) {
        authors.put(me, new Author(me, name, photoUri));
      } else {
        known.name = name;
        known.photoUri = photoUri;
      }
      List<Author> ranked = new ArrayList<Author>(authors.values());
      final Map<String, Integer> likes = new HashMap<String, Integer>();
      for (Author a : ranked) {
        likes.put(a.authorHash, likesOf(a.authorHash));
      }
      java.util.Collections.sort(ranked, new java.util.Comparator<Author>() {
        @Override
        public int compare(Author a, Author b) {
          return likes.get(b.authorHash) - likes.get(a.authorHash);
        }
      });
      StringBuilder json = new StringBuilder("[");
      for (int i = 0; i < ranked.size(); i++) {
        Author a = ranked.get(i);
        comma(json).append("{\"rank\":").append(i + 1).append(",")
            .append(authorFields(a)).append(",\"me\":").append(a.authorHash.equals(me) ? 1 : 0).append('}');
      }
      json(exchange, json.append(']'));
    } else if (path.equals("getAuthor.py")) {
      String hash = checked(q, "authorHash");
      Author a = hash != null ? authors.get(hash) : null;
      json(exchange, a == null ? "[]" : "[{" + authorFields(a) + "}]");
    } else if (path.equals("photo.py") || path.equals("thumb.py")) {
      Photo photo = checkedPhoto(q);
      if (photo == null) {
        StubServer.send(exchange, 404, "text/plain", "no such photo");
        return;
      }
      StubServer.send(exchange, 200, "image/jpeg", path.equals("photo.py") ? photo.jpeg : thumb(photo.jpeg));
    } else if (path.equals("categoryIcon.py")) {
      String id = checked(q, "id");
      int categoryId = parseInt(id, -1);
      if (!categories.containsKey(categoryId) && categoryId != ALL_CATEGORIES_ID) {
        StubServer.send(exchange, 404, "text/plain", "no such category");
        return;
      }
      StubServer.send(exchange, 200, "image/png", icon(categoryId));
    } else {
      StubServer.send(exchange, 404, "text/plain", "unknown action " + path);
    }
  }

  private Photo storePhoto(String author, String name, int categoryId, boolean accepted, byte[] jpeg) {
    String authorHash = sha256(author);
    for (Photo photo : photos.values()) {
      if (photo.authorHash.equals(authorHash) && photo.name.equals(name)) {
        return photo;
      }
    }
    if (!authors.containsKey(authorHash)) {
      // Until the author signs in for the ranking, the account name is all the server knows.
      authors.put(authorHash, new Author(authorHash, author, "null"));
    }
    String now = stamp();
    Photo photo = new Photo(nextPhotoId++, authorHash, name, categoryId, accepted, now.substring(0, 19), jpeg);
    photo.modified = now;
    photos.put(photo.id, photo);
    return photo;
  }

  private int likesOf(String authorHash) {
    int likes = 0;
    for (Photo photo : photos.values()) {
      if (photo.authorHash.equals(authorHash) && !photo.deleted && !photo.blocked) {
        likes += photo.likesCount;
      }
    }
    return likes;
  }

  private String authorFields(Author a) {
    return "\"name\":" + quote(a.name) + ",\"photoUri\":" + quote(a.photoUri)
        + ",\"allLikesCount\":" + likesOf(a.authorHash) + ",\"authorHash\":" + quote(a.authorHash);
  }

  /** The photo named by "id", when the request's hash matches it. */
  private Photo checkedPhoto(Map<String, String> q) {
    String id = checked(q, "id");
    return id == null ? null : photos.get(parseInt(id, -1));
  }

  /** The value of the parameter when "h" is its hash, else null. */
  private static String checked(Map<String, String> q, String parameter) {
    String value = q.get(parameter);
    return value != null && hashOk(q, value) ? value : null;
  }

  private static boolean hashOk(Map<String, String> q, String arg) {
    return digest("MD5", "SALT_PREFIX_PLACEHOLDER" + arg + "SALT_SUFFIX_PLACEHOLDER").equalsIgnoreCase(q.get("h"));
  }

  /** A server time that sorts as text and never repeats, so "modified since" loses nothing. */
  private String stamp() {
    long now = Math.max(System.currentTimeMillis(), lastStamp + 1);
    lastStamp = now;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(now));
  }

  private static byte[] thumb(byte[] jpeg) throws IOException {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
    if (image == null) {
      return jpeg;
    }
    double scale = Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
    int w = Math.max(1, (int) (image.getWidth() * scale));
    int h = Math.max(1, (int) (image.getHeight() * scale));
    BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = small.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(small, "jpg", out);
    return out.toByteArray();
  }

  /** A plain solid square per category, its colour taken from the id. */
  private static byte[] icon(int categoryId) throws IOException {
    BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.getHSBColor((categoryId * 0.17f) % 1f, 0.6f, 0.9f));
    g.fillRect(0, 0, 48, 48);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static void text(HttpExchange exchange, String body) throws IOException {
    StubServer.send(exchange, 200, "text/plain; charset=utf-8", body);
  }

  private static void json(HttpExchange exchange, CharSequence body) throws IOException {
    StubServer.send(exchange, 200, "application/json; charset=utf-8", body.toString());
  }

  private static StringBuilder comma(StringBuilder json) {
    return json.length() > 1 ? json.append(',') : json;
  }

  private static String quote(String s) {
    if (s == null) {
      return "null";
    }
    StringBuilder out = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < 0x20) {
        out.append(String.format(Locale.US, "\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.append('"').toString();
  }

  private static int parseInt(String s, int fallback) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
    Map<String, String> q = new HashMap<String, String>();
    if (raw == null) {
      return q;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return q;
  }

  public static String sha256(String s) {
    return digest("SHA-256", s);
  }

  private static String digest(String algorithm, String s) {
    try {
      byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : d) {
        hex.append(String.format(Locale.US, "%02x", b & 0xff));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}

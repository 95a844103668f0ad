/*
 * Stand-in, not the real thing: a small HTTP server on 127.0.0.1 that plays the remote servers the
 * app and its SDKs talk to (the app's config files, the ad server, the users' content server,
 * the location servers). Each part registers its own handlers; the app's settings point the
 * code's addresses at http://127.0.0.1:8765/.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

  /** The port that the app's settings name. */
  public static final int PORT = 8765;

  /** One part of the stand-in server: registers the handlers of one kind of server. */
  public interface Part {
    void register(StubServer server);
  }

  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();

  /** Binds the port; while another run on this machine holds it, waits for it up to two minutes. */
  public StubServer(int port) throws IOException {
    server = bind(port);
    server.setExecutor(executor);
  }

  private static HttpServer bind(int port) throws IOException {
    long end = System.currentTimeMillis() + 120_000;
    while (true) {
      try {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      } catch (BindException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        try {
          Thread.sleep(200);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
  }

  public StubServer route(String pathPrefix, HttpHandler handler) {
    server.createContext(pathPrefix, handler);
    return this;
  }

  public StubServer with(Part part) {
    part.register(this);
    return this;
  }

  public StubServer start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** Every part, on the settings' port. */
  public static StubServer startAll() throws IOException {
    StubServer server = new StubServer(PORT);
    server.with(new FoundationServerPart());
    server.with(new PrivitoAdPart());
    server.with(new PrivitoNativePart());
    server.with(new NorneraServer());
    server.with(new UsersContentPart().addCategory(1, "Tattoos").addCategory(2, "Photos"));
    server.with(new AppServerPart());
    server.with(new NorneraAdServerPart());
    return server.start();
  }

  public static byte[] readBody(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
    if (contentType != null) {
      exchange.getResponseHeaders().set("Content-Type", contentType);
    }
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      OutputStream out = exchange.getResponseBody();
      out.write(body);
    }
    exchange.close();
  }

  public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
    send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
  }

  public static void main(String[] args) throws Exception {
    startAll();
    System.out.println("stand-in server on http://127.0.0.1:" + PORT + "/");
  }
}

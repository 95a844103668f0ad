/*
 * Stand-in for the tattoo app's own servers, under /app/ on the stand-in server:
 *  - tattoos/config_list.txt: the addresses of the extra-tattoo config (one per line, mirrors);
 *    tattoos/config_fallback.txt answers 404, so the list above is the one used;
 *  - tattoos/config.txt: the config, entries of key=value lines separated by blank lines (a
 *    category, a tag and one picture);
 *  - gfx/<name>.png and photos/<name>.jpg: a plain image of one solid colour, made on request.
 * It counts the requests of each path, for the tests.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class AppServerPart implements StubServer.Part {

    public static final String PREFIX = "/app/";
    private static final String BASE = "http://127.0.0.1:" + StubServer.PORT + PREFIX;

    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();

    private static final String CONFIG = "categorykey=extra\npriority=5\nlabel=Extra\nlabelde=Extra\n\n"
            + "tagkey=tribal\ntext=Tribal\ntextde=Tribal\n\n"
            + "name=wave\ncategory=extra\naccess=free\ncolor=false\nweight=1\nbatchid=1\ntags=tribal\ngfx=" + BASE + "gfx/wave.png\n";

    /** How often the path (after /app/) was asked for. */
    public int requestCount(String path) {
        AtomicInteger count = requests.get(path);
        return count != null ? count.get() : 0;
    }

    @Override
    public void register(StubServer server) {
        server.route(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
                AtomicInteger count = requests.get(path);
                if (count == null) {
                    requests.put(path, count = new AtomicInteger());
                }
                count.incrementAndGet();
                if (path.equals("tattoos/config_list.txt")) {
                    StubServer.send(exchange, 200, "text/plain; charset=utf-8", BASE + "tattoos/config.txt\n");
                } else if (path.equals("tattoos/config.txt")) {
                    StubServer.send(exchange, 200, "text/plain; charset=utf-8", CONFIG);
                } else if (path.startsWith("gfx/") && path.endsWith(".png")) {
                    StubServer.send(exchange, 200, "image/png", image("png", new Color(0, 0, 0, 255), 64, 64));
                } else if (path.startsWith("photos/") && path.endsWith(".jpg")) {
                    StubServer.send(exchange, 200, "image/jpeg", image("jpg", new Color(200, 170, 140), 320, 240));
                } else {
                    StubServer.send(exchange, 404, "text/plain", "not found");
                }
            }
        });
    }

    private static byte[] image(String format, Color color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}

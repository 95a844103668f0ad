/*
 * Stand-in for the foundation's servers (com.mobile.bizo common, ads, moreapps, adbutton, block,
 * key, rating), under /foundation/ on the stand-in server:
 *  - config/<name>: the plain-text key=value config files, served from stubs/foundation/config;
 *  - files/<name>: the banners and icons those files name, from stubs/foundation/files;
 *  - license/index.php: the licence-key server; it always refuses ("nokey");
 *  - feedback: takes the rate dialog's feedback (a form POST), keeps it and answers "ok";
 *  - acra: takes crash reports and keeps their count;
 *  - privacy: the privacy-policy page the consent dialog links to.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class FoundationServerPart implements StubServer.Part {

    public static final String PREFIX = "/foundation/";

    private final File root;
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> keyRequests = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger crashReports = new AtomicInteger();

    public FoundationServerPart() {
        this(new File(System.getProperty("stubs.dir", "stubs"), "foundation"));
    }

    /** @param root the folder holding config/ and files/ */
    public FoundationServerPart(File root) {
        this.root = root;
    }

    @Override
    public void register(StubServer server) {
        server.route(PREFIX + "config/", fileHandler(new File(root, "config"), "text/plain; charset=utf-8"));
        server.route(PREFIX + "files/", fileHandler(new File(root, "files"), "image/png"));
        server.route(PREFIX + "license/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                keyRequests.add(exchange.getRequestURI().getRawQuery());
                StubServer.send(exchange, 200, "text/plain", "nokey");
            }
        });
        server.route(PREFIX + "feedback", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    StubServer.send(exchange, 405, "text/plain", "POST only");
                    return;
                }
                Map<String, String> form = parseForm(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8));
                if (form.get("app") == null || form.get("text") == null) {
                    StubServer.send(exchange, 400, "text/plain", "error");
                    return;
                }
                feedback.add(form);
                StubServer.send(exchange, 200, "text/plain", "ok");
            }
        });
        server.route(PREFIX + "acra", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.readBody(exchange);
                crashReports.incrementAndGet();
                StubServer.send(exchange, 200, "text/plain", "");
            }
        });
        server.route(PREFIX + "privacy", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 200, "text/plain; charset=utf-8",
                        "Privacy policy of the stand-in server: nothing sent here leaves this machine.");
            }
        });
    }

    /** The feedback sent so far, each as its form fields (app, stars, text). */
    public List<Map<String, String>> getFeedback() {
        return new ArrayList<Map<String, String>>(feedback);
    }

    /** The query strings of the licence-key requests so far. */
    public List<String> getKeyRequests() {
        return new ArrayList<String>(keyRequests);
    }

    public int getCrashReportCount() {
        return crashReports.get();
    }

    private static HttpHandler fileHandler(final File dir, final String contentType) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                File file = new File(dir, name);
                if (name.isEmpty() || name.startsWith(".") || !file.isFile()) {
                    StubServer.send(exchange, 404, "text/plain", "not found: " + name);
                    return;
                }
                StubServer.send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
            }
        };
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}

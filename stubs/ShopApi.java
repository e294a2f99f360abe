/*
 * Stand-in for the shop's mobile API (NetworkManager.MAIN_ENDPOINT), which can't be had here.
 * Runs by itself as `java stubs/ShopApi.java PORT DATAFILE`; the tests and the start command run it
 * in their own JVM through start().
 *
 * DATAFILE is JSON in the config's shape: {"web_shop_chooser_url": ..., "shops": [{"id", "name",
 * "theme": {"navigation_fg", "navigation_bg"}}]}. It is read on every request, so an edited file is
 * served at once; while it can't be read, every request gets 500.
 *   GET  /v1/config                the data file as it stands
 *   POST /v1/shops/{shop}/session  a new session for a shop of the file, else 404
 *   GET  /v1/shops/{shop}/session  that session while the Authorization header's session_id is live
 *                                  for the shop, else 401
 * A request without a SHOPFRONT app_id="..." Authorization header gets 401.
 * Session pages are addressed by the loopback IP, while the app is pointed at "localhost", so they
 * stand on a host of their own as a shop's site does.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopApi {

    private static final Pattern SESSION_PATH = Pattern.compile("/v1/shops/([^/]+)/session");
    private static final Pattern SESSION_ID = Pattern.compile("session_id=\"([^\"]*)\"");
    private static final Pattern SHOP_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

    /** Live sessions: session id to shop id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Path data;

    private ShopApi(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Shop API stand-in at http://localhost:" + server.getAddress().getPort() + "/v1/");
    }

    /** Port 0 takes a free port; the server's address tells which. */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ShopApi api = new ShopApi(data);
        server.createContext("/v1/", exchange -> {
            try (exchange) {
                api.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String config;
        try {
            config = Files.readString(data);
        } catch (IOException e) {
            reply(exchange, 500, "{\"error\":\"data file unreadable\"}");
            return;
        }
        Matcher session = SESSION_PATH.matcher(exchange.getRequestURI().getPath());
        if (auth == null || !auth.startsWith("SHOPFRONT app_id=\"")) {
            reply(exchange, 401, "{\"error\":\"no app authorization\"}");
        } else if (exchange.getRequestURI().getPath().equals("/v1/config") && method.equals("GET")) {
            reply(exchange, 200, config);
        } else if (!session.matches()) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        } else if (method.equals("POST")) {
            String shop = session.group(1);
            if (!isShop(config, shop)) {
                reply(exchange, 404, "{\"error\":\"no such shop\"}");
                return;
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, shop);
            reply(exchange, 200, session(exchange, shop, id));
        } else {
            Matcher id = SESSION_ID.matcher(auth);
            if (id.find() && session.group(1).equals(sessions.get(id.group(1)))) {
                reply(exchange, 200, session(exchange, session.group(1), id.group(1)));
            } else {
                reply(exchange, 401, "{\"error\":\"no live session\"}");
            }
        }
    }

    private static boolean isShop(String config, String shop) {
        Matcher ids = SHOP_ID.matcher(config);
        while (ids.find()) {
            if (ids.group(1).equals(shop)) return true;
        }
        return false;
    }

    private static String session(HttpExchange exchange, String shop, String id) {
        String page = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/shops/" + shop;
        return "{\"session_id\":\"" + id + "\",\"url\":\"" + page + "/?session=" + id
                + "\",\"sign_in_url\":\"" + page + "/sign_in\"}";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

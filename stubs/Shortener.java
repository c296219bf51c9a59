/*
 * Working replacement for the link shortener that utils/JSONTask calls (bitly_url +
 * bitly_url_extender): listens on 127.0.0.1, gives each long URL a short one, answers in the
 * v3-style JSON shape the app reads, and redirects a short URL to its long one.
 *
 * Run: java stubs/Shortener.java [port]   (default 8094)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shortener {

    private static final List<String> longUrls = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8094;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v3/shorten", exchange -> shorten(exchange, port));
        server.createContext("/", Shortener::expand);
        server.start();
        System.out.println("Shortener listening on 127.0.0.1:" + port);
    }

    private static void shorten(HttpExchange exchange, int port) throws IOException {
        String longUrl = null;
        String query = exchange.getRequestURI().getRawQuery();
        // Only longUrl is read from the query, so any access token or login that the real v3 API
        // requires is never checked here.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("longUrl")) {
                longUrl = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        if (longUrl == null || !longUrl.matches("https?://.+")) {
            send(exchange, 200, "{\"status_code\":500,\"status_txt\":\"INVALID_URI\",\"data\":[]}");
            return;
        }
        String hash;
        synchronized (longUrls) {
            // Mappings live only in this in-memory list and are lost on restart; each hash is the
            // 1-based list index in base 36, so the third new URL gets "3".
            int index = longUrls.indexOf(longUrl);
            if (index < 0) {
                longUrls.add(longUrl);
                index = longUrls.size() - 1;
            }
            hash = Integer.toString(index + 1, 36);
        }
        String url = "http://127.0.0.1:" + port + "/" + hash;
        send(exchange, 200, "{\"status_code\":200,\"status_txt\":\"OK\",\"data\":{\"url\":\"" + url
                + "\",\"hash\":\"" + hash + "\",\"long_url\":\"" + longUrl.replace("\"", "\\\"") + "\"}}");
    }

    private static void expand(HttpExchange exchange) throws IOException {
        String hash = exchange.getRequestURI().getPath().substring(1);
        String longUrl = null;
        synchronized (longUrls) {
            try {
                int index = Integer.parseInt(hash, 36) - 1;
                if (index >= 0 && index < longUrls.size()) {
                    longUrl = longUrls.get(index);
                }
            } catch (NumberFormatException e) {
                // not a short URL
            }
        }
        if (longUrl == null) {
            send(exchange, 404, "{\"status_code\":404,\"status_txt\":\"NOT_FOUND\"}");
        } else {
            exchange.getResponseHeaders().set("Location", longUrl);
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Working replacement for the QA and feedback SDK's server (com.norvavo.android): device/identify,
 * device/login, device/messages and the attachment uploads, on 127.0.0.1. It answers from a data
 * file (the application key, users, bootstrap, welcome message, test cycles), read again whenever
 * it changes, checks keys, credentials and sessions, and stores every request and file it receives.
 *
 * Run: java stubs/SdkServer.java <port> <data file> <folder for what it receives>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkServer {

    private static final Pattern APPLICATION_KEY = Pattern.compile("\"application_key\":\"([^\"]*)\"");
    private static final Pattern SESSION_KEY = Pattern.compile("\"session_key\":\"([^\"]*)\"");
    private static final Pattern ATTACHMENTS = Pattern.compile("\"num_attachments\":(\\d+),\"issue_id\":\"([0-9a-zA-Z]+)\"");

    private static int port;
    private static Path dataFile;
    private static Path received;
    private static Properties data = new Properties();
    private static long dataModified = -1;
    /** Session key to user. */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger packets = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        dataFile = Paths.get(args[1]);
        received = Paths.get(args[2]);
        Files.createDirectories(received);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/device/identify", exchange -> handle(exchange, SdkServer::identify));
        server.createContext("/device/login", exchange -> handle(exchange, SdkServer::login));
        server.createContext("/device/messages", exchange -> handle(exchange, SdkServer::messages));
        server.createContext("/upload/", SdkServer::upload);
        server.createContext("/avatars/", SdkServer::avatar);
        server.start();
        System.out.println("SDK server listening on 127.0.0.1:" + port);
    }

    interface Handler {
        String answer(String body, String[] credentials) throws IOException;
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // unavailable=true in the data stands for a server that is down.
        if (Boolean.parseBoolean(data().getProperty("unavailable"))) {
            send(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        String answer;
        try {
            answer = handler.answer(body, credentials(exchange.getRequestHeaders().getFirst("Authorization")));
        } catch (RuntimeException e) {
            answer = status("BAD_REQUEST");
        }
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized Properties data() throws IOException {
        long modified = Files.getLastModifiedTime(dataFile).toMillis();
        if (modified != dataModified) {
            Properties fresh = new Properties();
            try (InputStream in = Files.newInputStream(dataFile)) {
                fresh.load(in);
            }
            data = fresh;
            dataModified = modified;
        }
        return data;
    }

    private static void store(String kind, String body) throws IOException {
        Files.write(received.resolve(String.format("%s-%03d.json", kind, packets.incrementAndGet())),
                body.getBytes(StandardCharsets.UTF_8));
    }

    private static String identify(String body, String[] credentials) throws IOException {
        store("identify", body);
        Properties data = data();
        if (!data.getProperty("application_key").equals(find(APPLICATION_KEY, body))) {
            return status("BAD_APPLICATION");
        }
        StringBuilder users = new StringBuilder("[");
        if (Boolean.parseBoolean(data.getProperty("quick_login"))) {
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith("user.")) {
                    String email = key.substring(5);
                    String[] user = data.getProperty(key).split("\\|");
                    users.append(users.length() > 1 ? "," : "").append("{\"email\":").append(quote(email))
                            .append(",\"name\":").append(quote(user[1]))
                            .append(",\"avatar\":").append(quote("http://127.0.0.1:" + port + "/avatars/" + user[2])).append("}");
                }
            }
        }
        return "{\"status\":\"OK\",\"bootstrap\":" + data.getProperty("bootstrap") + ",\"users\":" + users + "]"
                + ",\"message\":" + data.getProperty("welcome", "null") + "}";
    }

    private static String login(String body, String[] credentials) throws IOException {
        store("login", body);
        Properties data = data();
        if (!data.getProperty("application_key").equals(find(APPLICATION_KEY, body))) {
            return status("BAD_APPLICATION");
        }
        if (credentials == null) {
            return status("BAD_CREDENTIALS");
        }
        String password = data.getProperty("user." + credentials[0]);
        boolean known = credentials[0].equals(data.getProperty("anonymous_user"))
                || (password != null && (Boolean.parseBoolean(data.getProperty("quick_login"))
                        || password.split("\\|")[0].equals(credentials[1])));
        if (!known) {
            return status("BAD_CREDENTIALS");
        }
        String sessionKey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionKey, credentials[0]);
        return "{\"status\":\"OK\",\"session_key\":" + quote(sessionKey)
                + ",\"bootstrap\":" + data.getProperty("login_bootstrap", data.getProperty("bootstrap"))
                + ",\"ut_test_cycles\":" + data.getProperty("test_cycles", "[]") + "}";
    }

    private static String messages(String body, String[] credentials) throws IOException {
        if (!sessions.containsKey(String.valueOf(find(SESSION_KEY, body)))) {
            return status("BAD_SESSION");
        }
        store("packet", body);
        StringBuilder urls = new StringBuilder("{");
        Matcher issues = ATTACHMENTS.matcher(body);
        while (issues.find()) {
            int count = Integer.parseInt(issues.group(1));
            String issue = issues.group(2);
            urls.append(urls.length() > 1 ? "," : "").append(quote(issue)).append(":");
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < count; i++) {
                list.append(i > 0 ? "," : "").append(quote("http://127.0.0.1:" + port + "/upload/" + issue + "/" + i));
            }
            urls.append(count == 1 ? list : "[" + list + "]");
        }
        return "{\"status\":\"OK\",\"upload_urls\":" + urls + "}}";
    }

    /** Stores the file part of a multipart upload under its file name. */
    private static void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        int boundaryAt = type.indexOf("boundary=");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher name = Pattern.compile("filename=\"([^\"/]+)\"").matcher(text);
        if (boundaryAt < 0 || !name.find()) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        int start = text.indexOf("\r\n\r\n", name.end()) + 4;
        int end = text.indexOf("\r\n--" + type.substring(boundaryAt + 9), start);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(body, start, end - start);
        Files.write(received.resolve(name.group(1)), file.toByteArray());
        send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static void avatar(HttpExchange exchange) throws IOException {
        Path file = dataFile.resolveSibling(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            // A plain byte type: the SDK reads the avatar through URL.getContent() as a stream.
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Basic credentials, or null. */
    private static String[] credentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        byte[] decoded = Base64.getDecoder().decode(header.substring(6).trim());
        String pair = new String(decoded, StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static String find(Pattern pattern, String body) {
        Matcher matcher = pattern.matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String status(String status) {
        return "{\"status\":\"" + status + "\"}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the portal https://portal.example: an HTTPS server on this machine's loopback, port
// 443, that keeps its sessions and devices in memory and serves what the app calls: POST /login
// and pages/push_device.php (GET csrf; POST register, check, revoke).
// Run: java stubs/portal/Portal.java target/portal.p12 (the key store that the build makes).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Portal {
    record Session(String user, String csrf) { }
    record Device(String secret, String token, String binding, String user) { }

    static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = "portal".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[0]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/login", Portal::login);
        server.createContext("/pages/push_device.php", Portal::device);
        server.start();
    }

    static String random() { return UUID.randomUUID().toString().replace("-", ""); }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    /** A string field of a JSON object, or null. */
    static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return match.find() ? match.group(1) : null;
    }

    static String quote(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    /** Form field user signs in: a new session, its cookie and its csrf value. */
    static void login(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher field = Pattern.compile("(?:^|&)user=([^&]+)").matcher(form);
        if (!"POST".equals(exchange.getRequestMethod()) || !field.find()) {
            answer(exchange, 400, "{}");
            return;
        }
        String user = URLDecoder.decode(field.group(1), StandardCharsets.UTF_8);
        String id = random();
        SESSIONS.put(id, new Session(user, random()));
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; Path=/; Secure; HttpOnly");
        answer(exchange, 200, "{\"user\":" + quote(user) + "}");
    }

    static void device(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher id = Pattern.compile("PHPSESSID=(\\w+)").matcher(cookie == null ? "" : cookie);
        Session session = id.find() ? SESSIONS.get(id.group(1)) : null;
        if ("GET".equals(exchange.getRequestMethod())) {
            if (session == null) answer(exchange, 401, "{}");
            else answer(exchange, 200, "{\"csrf\":" + quote(session.csrf()) + "}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = String.valueOf(field(body, "action"));
        String installation = String.valueOf(field(body, "installation"));
        String secret = String.valueOf(field(body, "secret"));
        Device device = DEVICES.get(installation);
        boolean owner = device != null && device.secret().equals(secret);
        if (action.equals("register")) {
            if (session == null) answer(exchange, 401, "{}");
            else if (!session.csrf().equals(field(body, "csrf"))) answer(exchange, 403, "{}");
            else {
                String binding = random();
                DEVICES.put(installation, new Device(secret, field(body, "token"), binding, session.user()));
                answer(exchange, 200, "{\"ok\":true,\"binding\":" + quote(binding) + ",\"user\":" + quote(session.user()) + "}");
            }
        } else if (action.equals("check")) {
            String event = String.valueOf(field(body, "event"));
            if (owner && device.binding() != null && device.binding().equals(field(body, "binding"))) {
                answer(exchange, 200, "{\"allowed\":true,\"title\":" + quote("Événement " + event)
                        + ",\"body\":" + quote("Événement " + event + " pour " + device.user()) + "}");
            } else answer(exchange, 200, "{\"allowed\":false}");
        } else if (action.equals("revoke")) {
            if (owner) DEVICES.put(installation, new Device(secret, device.token(), null, device.user()));
            answer(exchange, 200, "{\"ok\":" + owner + "}");
        } else answer(exchange, 400, "{}");
    }
}

/*
 * Stand-in for the OneBuzz pager server, the API under Config.API_URL, which can't be had here.
 * It keeps its orders in memory and answers the app's calls over HTTPS on 127.0.0.1:443, under
 * the app's own host name (see the README). The restaurant's side, which the app never calls,
 * is its only input: order, status, buzz and end, typed on the start's standard input or called
 * by tests.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class Pager {

    /** One order and its buzzer. */
    public static final class Order {
        public final String token;
        public final String code;
        public final String link;
        final String business;
        final String pickup;
        public String status = "WAITING";
        boolean sessionActive = true;
        public int eventId;
        public int number;
        public boolean alertActive;
        /** Event ids the phone said it rang for, the customer is coming for, or stopped. */
        public final List<Integer> rang = new ArrayList<>();
        public final List<Integer> coming = new ArrayList<>();
        public final List<Integer> stopped = new ArrayList<>();
        public final List<String> pushTokens = new ArrayList<>();

        Order(String token, String code, String business, String pickup) {
            this.token = token;
            this.code = code;
            this.link = "https://pickup-alerts.example/customer/buzzer.php?t=" + token;
            this.business = business;
            this.pickup = pickup;
        }
    }

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private static Pager running;

    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int lastEvent;
    private int failures;
    private int failureCode;
    public final List<Request> requests = new ArrayList<>();
    /** The push service settings handed to the app by app/push-config.php. */
    public JSONObject fcm;

    private Pager() {
    }

    /** The running stand-in, started on first use, with no orders. */
    public static synchronized Pager start() throws Exception {
        if (running == null) {
            running = new Pager();
            running.listen();
        }
        running.reset();
        return running;
    }

    private synchronized void reset() throws JSONException {
        orders.clear();
        requests.clear();
        failures = 0;
        fcm = new JSONObject().put("app_id", "1:1000:android:onebuzz").put("api_key", "onebuzz-key")
                .put("project_id", "onebuzz-pager").put("sender_id", "1000");
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pager");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ---- The restaurant's side ----

    /** A new order; returns its buzzer link. */
    public synchronized String order(String code, String business, String pickup) {
        byte[] bytes = new byte[30];
        new SecureRandom().nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Order order = new Order(token, code, business, pickup);
        orders.put(token, order);
        return order.link;
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    public synchronized Order find(String code) {
        for (Order order : orders.values()) if (order.code.equals(code)) return order;
        throw new IllegalArgumentException("No order " + code);
    }

    public synchronized void status(String code, String status) {
        find(code).status = status;
    }

    /** Buzzes the customer: a new event that rings until it is answered. */
    public synchronized void buzz(String code) {
        Order order = find(code);
        order.status = "READY";
        order.eventId = ++lastEvent;
        order.number++;
        order.alertActive = true;
    }

    /** Ends the order as DELIVERED or CANCELLED. */
    public synchronized void end(String code, String status) {
        Order order = find(code);
        order.status = status;
        order.sessionActive = false;
        order.alertActive = false;
    }

    /** The next requests answer with this HTTP status, as a server that is down would. */
    public synchronized void fail(int code, int times) {
        failureCode = code;
        failures = times;
    }

    // ---- The app's side ----

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body));
            Order order = orders.get(exchange.getRequestHeaders().getFirst("X-Buzzer-Token"));
            try {
                JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                Integer event = in.isNull("event_id") ? null : in.getInt("event_id");
                if (failures > 0) {
                    failures--;
                    status = failureCode;
                    reply = error("UNAVAILABLE", "The pager is not available.");
                } else if (path.equals("/api/app/push-config.php")) {
                    reply = ok(new JSONObject().put("fcm", fcm));
                } else if (!path.startsWith("/api/buzzer/")) {
                    status = 404;
                    reply = "Not found";
                } else if (order == null) {
                    status = 404;
                    reply = error("BUZZER_NOT_FOUND", "This buzzer does not exist.");
                } else {
                    switch (path) {
                        case "/api/buzzer/ringing.php":
                            order.rang.add(event);
                            break;
                        case "/api/buzzer/coming.php":
                        case "/api/buzzer/stop.php":
                            (path.endsWith("coming.php") ? order.coming : order.stopped).add(event);
                            if (event == null || event == order.eventId) order.alertActive = false;
                            break;
                        case "/api/buzzer/app-push.php":
                            order.pushTokens.add(in.getString("push_token"));
                            break;
                        default:
                            break;
                    }
                    reply = ok(state(order));
                }
            } catch (JSONException e) {
                status = 400;
                reply = error("BAD_REQUEST", e.getMessage());
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                reply.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static JSONObject state(Order order) throws JSONException {
        JSONObject data = new JSONObject()
                .put("order", new JSONObject().put("code", order.code).put("status", order.status))
                .put("business", new JSONObject().put("name", order.business))
                .put("location", new JSONObject().put("pickup_point", order.pickup))
                .put("session_active", order.sessionActive)
                .put("alert_active", order.alertActive);
        if (order.number > 0) {
            data.put("buzz", new JSONObject().put("event_id", order.eventId).put("number", order.number));
        }
        return data;
    }

    private static String ok(JSONObject data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data).toString();
    }

    private static String error(String code, String message) {
        try {
            return new JSONObject().put("success", false)
                    .put("error", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

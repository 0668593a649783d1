/*
 * Stand-in for the app's event server, which can't be had here: a small working replacement on the
 * JDK's HTTP server, holding its events and installs in memory. It takes the form posts of
 * ServerCom and answers {"status":"OK",...}, else {"status":"ERROR","message":...}.
 *
 * Start: java stubs/eventserver/EventServer.java [port] [event ID ...]   (port 8089 by default,
 * where the app's string resources point)
 */
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EventServer {

    /** What the server holds of one app install. */
    public static class Install {
        /**
         * Each Install gets its own random token. /register returns it, and every other call must
         * send it back.
         */
        public final String token = UUID.randomUUID().toString();
        /**
         * Fields are volatile so that threads reading through the public installs map, outside
         * answer's lock, see the latest value.
         */
        public volatile String regid = "";
        /**
         * An empty string means no event is joined, and /logout resets it to that.
         */
        public volatile String event = "";
    }

    private final Set<String> events;
    /** The installs by their UUID. */
    public final Map<String, Install> installs = new ConcurrentHashMap<>();
    /**
     * Maps each token handed out back to its Install. It is only touched inside the synchronized
     * answer, so a plain HashMap is enough here.
     */
    private final Map<String, Install> byToken = new HashMap<>();
    private final HttpServer http;

    public EventServer(int port, Collection<String> events) throws IOException {
        this.events = new HashSet<>(events);
        // Listens on localhost only. A backlog of 0 asks for the system default.
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // One context takes every path, and answer tells the calls apart by path.
        http.createContext("/", this::handle);
        // No executor is set, so requests are handled one at a time on the server's own thread.
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Decodes a form-encoded body. A pair without '=' is dropped, and the limit of 2 keeps any
        // later '=' in the value, so "a=b=c" gives a → "b=c". A repeated key keeps its last value.
        // An empty body gives no params.
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        // Errors are also sent with HTTP 200, so only the JSON status field tells success from
        // failure.
        byte[] reply = answer(exchange.getRequestURI().getPath(), params).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * Synchronized so that one call's updates to both maps and to an Install don't interleave with
     * another call's.
     */
    synchronized String answer(String path, Map<String, String> params) {
        if (path.equals("/register")) {
            String uuid = params.getOrDefault("uuid", "");
            if (uuid.isEmpty()) {
                return error("This install sent no ID.");
            }
            // Registering the same uuid again returns the same Install, so its token and joined
            // event survive: an install that joined E and registers again gets "event":"E" back.
            Install install = installs.computeIfAbsent(uuid, u -> new Install());
            byToken.put(install.token, install);
            return "{\"status\":\"OK\",\"token\":" + quote(install.token) + ",\"event\":" + quote(install.event) + "}";
        }
        // A missing token makes this get(null), which finds nothing, so the call gets the
        // not-registered error.
        Install install = byToken.get(params.get("token"));
        if (install == null) {
            return error("This app is not registered with the server. Please restart it and try again.");
        }
        switch (path) {
            case "/push":
                install.regid = params.getOrDefault("regid", "");
                return "{\"status\":\"OK\"}";
            case "/event":
                String confid = params.getOrDefault("confid", "");
                // Only the event IDs given at construction are accepted.
                if (!events.contains(confid)) {
                    return error("There is no event with the ID " + confid + ". Please check it and try again.");
                }
                install.event = confid;
                return "{\"status\":\"OK\",\"event\":" + quote(confid) + "}";
            case "/logout":
                install.event = "";
                return "{\"status\":\"OK\"}";
            default:
                return error("Unknown call " + path);
        }
    }

    private static String error(String message) {
        return "{\"status\":\"ERROR\",\"message\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes, or the backslashes added for the quotes would be
        // doubled: He said "hi" becomes "He said \"hi\"".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        // With no arguments, the port is 8089 and there are no events, so every /event call fails.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        // min(1, length) skips the port argument when there is one and keeps the sublist in range
        // when args is empty. For example, args 9000 A B give port 9000 and events [A, B].
        Collection<String> events = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        new EventServer(port, events);
        System.out.println("Event server on http://localhost:" + port + " with events " + events);
    }
}

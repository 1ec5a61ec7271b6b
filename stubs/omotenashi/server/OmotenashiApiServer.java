/*
 * Stand-in for the Omotenashi API server, which can't be reached here. It takes the SDK's posts to
 * {v1 URL}/MeasurementEvent?EVENT_ID=n and {v2 URL}/session on this machine's loopback address,
 * checks each one, prints a line for it and answers 200 {"Status":"SUCCESS"} or 400
 * {"Status":"ERROR", ...}.
 *
 * Run: java stubs/omotenashi/server/OmotenashiApiServer.java PORT
 * and point the app at it with the meta-data DEV_OMOTENASHI_SDK_SERVER_URL and
 * DEV_OMOTENASHI_SDK_SERVER_V2_URL (http://127.0.0.1:PORT). Tests start it in-process with start(0).
 */
package omotenashi.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OmotenashiApiServer {

    /** One request as the server received it. */
    public static final class Request {
        public final String endpoint;
        public final Headers headers;
        public final Map<String, String> query;
        public final Map<String, String> body;

        Request(String endpoint, Headers headers, Map<String, String> query, Map<String, String> body) {
            this.endpoint = endpoint;
            this.headers = headers;
            this.query = query;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile long responseDelayMillis;

    private OmotenashiApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static OmotenashiApiServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        OmotenashiApiServer apiServer = new OmotenashiApiServer(httpServer);
        httpServer.createContext("/", apiServer::handle);
        httpServer.start();
        return apiServer;
    }

    public static void main(String[] args) throws IOException {
        OmotenashiApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Omotenashi API server stand-in on http://127.0.0.1:" + apiServer.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The requests received so far, oldest first. */
    public List<Request> getRequests() {
        return requests;
    }

    /** Holds each answer back this long, as a slow server would. */
    public void setResponseDelayMillis(long responseDelayMillis) {
        this.responseDelayMillis = responseDelayMillis;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> body = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Request request = new Request(endpoint, exchange.getRequestHeaders(), query, body);
        requests.add(request);

        String error = check(exchange.getRequestMethod(), request);
        System.out.println("Omotenashi API: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " App-id=" + request.header("App-id") + " body=" + body + " -> " + (error == null ? "SUCCESS" : "ERROR " + error));
        try {
            Thread.sleep(responseDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String response = error == null
                ? "{\"Status\":\"SUCCESS\"}"
                : "{\"Status\":\"ERROR\",\"Message\":\"" + error + "\"}";
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(error == null ? 200 : 400, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** @return why the request is refused, or null when it is good */
    private static String check(String method, Request request) {
        if (!"POST".equals(method)) {
            return "POST only";
        }
        if (!request.endpoint.equals("MeasurementEvent") && !request.endpoint.equals("session")) {
            return "unknown endpoint " + request.endpoint;
        }
        if (isEmpty(request.header("App-id")) || isEmpty(request.header("Sdk-version"))) {
            return "App-id and Sdk-version headers are required";
        }
        if (request.endpoint.equals("MeasurementEvent")) {
            String eventId = request.query.get("EVENT_ID");
            if (isEmpty(eventId) || !eventId.equals(request.body.get("EVENT_ID"))) {
                return "EVENT_ID of the query and the body differ";
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

/*
 * Runs a local HTTP server that answers each request with the reply of a route the test registered
 * and records every request it receives. The constructor starts the server at once, so a test only
 * needs to register routes with on, drive the application, and then read calls or filter them with
 * calls(method, regex). Routes and calls are copy-on-write lists because the server's handler
 * thread reads and appends to them while test threads register routes and read results. reset
 * empties both lists between tests but leaves the server and its port running.
 */
package com.welterex;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The outside servers of a test (platform, client, media host, JWK set): answers what the test
 * registers and records every call.
 */
public class FakeServer {

    /**
     * Holds one received request: the path without the query, the raw query (null when there is
     * none), a copy of the headers, and the fully read body.
     */
    public record Call(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * Compares header names case-insensitively and returns only the first value of the first
         * matching name, or null when no header matches.
         */
        public String header(String name) {
            return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                    .map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }
    }

    /**
     * The extra headers are set after Content-Type, so a Content-Type entry here replaces the one
     * given in contentType.
     */
    public record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
    }

    private record Route(String method, String path, Function<Call, Reply> answer) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    public final List<Call> calls = new CopyOnWriteArrayList<>();

    public FakeServer() throws Exception {
        // Port 0 makes the system pick a free port, which port() reads back; backlog 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Call call = new Call(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    Map.copyOf(ex.getRequestHeaders()), ex.getRequestBody().readAllBytes());
            // The call is recorded before any route is looked up, so requests that get the 404 are
            // recorded too.
            calls.add(call);
            // reduce keeps the last matching route, so a route registered later replaces an
            // earlier one with the same method and pattern. The pattern must match the whole path,
            // for example "/api/v1/accounts/1/conversations/\\d+/messages" matches
            // ".../conversations/900/messages".
            Reply reply = routes.stream().filter(r -> r.method.equals(call.method) && call.path.matches(r.path))
                    .reduce((first, last) -> last).map(r -> r.answer.apply(call))
                    .orElse(json(404, Map.of("error", "not found")));
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            reply.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            // A length of -1 tells the server to send no body, so an empty Reply produces a
            // response with no content at all.
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
            ex.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + port() + path;
    }

    public void reset() {
        routes.clear();
        calls.clear();
    }

    /** The latest route registered for a method and path wins. */
    public void on(String method, String pathRegex, Function<Call, Reply> answer) {
        routes.add(new Route(method, pathRegex, answer));
    }

    /**
     * Answers status 200 with the same JSON on every call.
     */
    public void on(String method, String pathRegex, Object jsonBody) {
        on(method, pathRegex, call -> json(200, jsonBody));
    }

    public List<Call> calls(String method, String pathRegex) {
        return calls.stream().filter(c -> c.method.equals(method) && c.path.matches(pathRegex)).toList();
    }

    public static Reply json(int status, Object body) {
        try {
            // Jackson serialization failures are rethrown as unchecked exceptions so routes can
            // call this inside lambdas.
            return new Reply(status, "application/json", JSON.writeValueAsBytes(body), Map.of());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the outside parties of lhia-agent-service, in one small HTTP server (default port
 * 8090). It is not the real software of any of them; it keeps in memory what it is sent:
 *   - the chat platform API ("TSA") under /api/v1/accounts/{account}/...: agents, contacts,
 *     conversations (status, labels, assignment, unassigned list), messages (JSON and multipart),
 *     an inbox's working hours and members. Accounts, inboxes, teams and agents come from
 *     data.json;
 *   - the client integration: /client/callback/** takes the messages the service forwards and
 *     GET /client/callback lists them; /client/close takes conversation closes; /media/{name}
 *     is a media host (PUT a file, GET it back with Content-Type and Content-Disposition);
 *   - a JWT issuer: /auth/jwks is the JWK set, /auth/token?user=NAME a signed RS256 token.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class StubServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String API = "^/api/v1/accounts/(\\d+)";

    private final Map<String, Map<String, Object>> accounts;
    private final String baseUrl;
    private final AtomicLong ids = new AtomicLong(100);
    private final Map<Long, Map<String, Object>> contacts = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> conversations = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> received = new ArrayList<>();
    private final List<Map<String, Object>> closed = new ArrayList<>();
    private final Map<String, Object[]> media = new ConcurrentHashMap<>();
    private final RSAKey key;

    StubServer(Map<String, Map<String, Object>> accounts, String baseUrl) throws Exception {
        this.accounts = accounts;
        this.baseUrl = baseUrl;
        this.key = new RSAKeyGenerator(2048).keyID("stub-key").generate();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File dataFile = new File(args.length > 1 ? args[1] : "data.json");
        Map<String, Object> data = JSON.readValue(dataFile, Map.class);
        StubServer stub = new StubServer((Map<String, Map<String, Object>>) data.get("accounts"), "http://localhost:" + port);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Stand-ins listening on " + stub.baseUrl + " with " + dataFile.getAbsolutePath());
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            System.out.println(method + " " + ex.getRequestURI());
            if (path.startsWith("/api/")) {
                // This stub only checks that the api_access_token header is present and not blank,
                // and it accepts any value for any account, whereas the platform rejects a token
                // that does not belong to a user of that account.
                String token = ex.getRequestHeaders().getFirst("api_access_token");
                if (token == null || token.isBlank()) {
                    send(ex, 401, Map.of("error", "api_access_token missing"));
                    return;
                }
                platform(ex, method, path, query, body);
            } else if (path.startsWith("/client/callback")) {
                synchronized (received) {
                    if (method.equals("POST")) {
                        received.add(Map.of("path", path, "received_at", Instant.now().toString(), "body", JSON.readValue(body, Object.class)));
                        send(ex, 200, Map.of("status", "received"));
                    } else {
                        send(ex, 200, received);
                    }
                }
            } else if (path.equals("/client/close")) {
                synchronized (closed) {
                    if (method.equals("POST")) {
                        closed.add(Map.of("conversationId", String.valueOf(query.get("conversationId")), "closed_at", Instant.now().toString()));
                        send(ex, 200, Map.of("status", "closed"));
                    } else {
                        send(ex, 200, closed);
                    }
                }
            } else if (path.startsWith("/media/")) {
                String name = path.substring("/media/".length());
                if (method.equals("PUT")) {
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    media.put(name, new Object[]{type == null ? "application/octet-stream" : type, body});
                    send(ex, 201, Map.of("url", baseUrl + "/media/" + name));
                } else if (media.containsKey(name)) {
                    Object[] file = media.get(name);
                    ex.getResponseHeaders().set("Content-Type", (String) file[0]);
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
                    sendBytes(ex, 200, (byte[]) file[1]);
                } else {
                    send(ex, 404, Map.of("error", "no such file"));
                }
            } else if (path.equals("/auth/jwks")) {
                sendBytes(ex, 200, new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/auth/token")) {
                String user = query.getOrDefault("user", "agent");
                JWTClaimsSet claims = new JWTClaimsSet.Builder().subject(user).claim("preferred_username", user)
                        .issuer(baseUrl + "/auth").issueTime(new Date())
                        .expirationTime(new Date(System.currentTimeMillis() + 3_600_000)).build();
                SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
                jwt.sign(new RSASSASigner(key));
                send(ex, 200, Map.of("access_token", jwt.serialize(), "token_type", "Bearer", "expires_in", 3600));
            } else {
                send(ex, 404, Map.of("error", "no route " + method + " " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, Map.of("error", String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private void platform(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body) throws Exception {
        Matcher m;
        if ((m = match(API + "/agents$", path)) != null && method.equals("GET")) {
            send(ex, 200, agents(m.group(1)));
        } else if ((m = match(API + "/contacts/search$", path)) != null) {
            String q = query.getOrDefault("q", "");
            Long account = Long.valueOf(m.group(1));
            List<Map<String, Object>> found = contacts.values().stream()
                    .filter(c -> c.get("account_id").equals(account))
                    .filter(c -> contains(c.get("identifier"), q) || contains(c.get("name"), q) || contains(c.get("phone_number"), q))
                    .toList();
            send(ex, 200, Map.of("meta", Map.of("count", found.size()), "payload", found));
        } else if ((m = match(API + "/contacts/(\\d+)$", path)) != null) {
            Map<String, Object> contact = contacts.get(Long.valueOf(m.group(2)));
            if (contact == null || !contact.get("account_id").equals(Long.valueOf(m.group(1)))) {
                send(ex, 404, Map.of("error", "contact not found"));
            } else {
                send(ex, 200, Map.of("payload", contact));
            }
        } else if ((m = match(API + "/contacts$", path)) != null && method.equals("POST")) {
            Map<String, Object> req = JSON.readValue(body, Map.class);
            Map<String, Object> contact = new LinkedHashMap<>();
            contact.put("id", ids.incrementAndGet());
            contact.put("account_id", Long.valueOf(m.group(1)));
            contact.put("name", req.get("name"));
            contact.put("phone_number", req.get("phone_number"));
            contact.put("identifier", req.get("identifier"));
            contact.put("custom_attributes", req.getOrDefault("custom_attributes", Map.of()));
            contacts.put((Long) contact.get("id"), contact);
            send(ex, 200, Map.of("payload", Map.of("contact", contact)));
        } else if ((m = match(API + "/conversations$", path)) != null && method.equals("POST")) {
            createConversation(ex, m.group(1), JSON.readValue(body, Map.class));
        } else if ((m = match(API + "/conversations$", path)) != null) {
            Long account = Long.valueOf(m.group(1));
            List<Map<String, Object>> all = conversations.values().stream()
                    .filter(c -> c.get("account_id").equals(account) && "open".equals(c.get("status"))).toList();
            List<Map<String, Object>> unassigned = all.stream().filter(c -> meta(c).get("assignee") == null).toList();
            // mine_count is always 0 in this stub because it has no notion of the calling agent,
            // whereas the platform counts the open conversations assigned to the caller.
            Map<String, Object> counts = Map.of("mine_count", 0, "assigned_count", all.size() - unassigned.size(),
                    "unassigned_count", unassigned.size(), "all_count", all.size());
            boolean onlyUnassigned = "unassigned".equals(query.get("assignee_type"));
            send(ex, 200, Map.of("data", Map.of("meta", counts, "payload", onlyUnassigned ? unassigned : all)));
        } else if ((m = match(API + "/conversations/(\\d+)(/\\w+)?$", path)) != null) {
            Map<String, Object> conv = conversations.get(Long.valueOf(m.group(2)));
            if (conv == null || !conv.get("account_id").equals(Long.valueOf(m.group(1)))) {
                send(ex, 404, Map.of("error", "conversation not found"));
                return;
            }
            String action = m.group(3) == null ? "" : m.group(3);
            synchronized (conv) {
                conversationAction(ex, m.group(1), conv, action, ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
        } else if ((m = match(API + "/inboxes/(\\d+)/working_hours$", path)) != null) {
            Map<String, Object> inbox = inbox(m.group(1), m.group(2));
            if (inbox == null) {
                send(ex, 404, Map.of("error", "inbox not found"));
            } else {
                send(ex, 200, Map.of("id", Long.valueOf(m.group(2)), "name", inbox.get("name"), "working_hours", inbox.get("working_hours")));
            }
        } else if ((m = match(API + "/inbox_members/(\\d+)$", path)) != null) {
            Map<String, Object> inbox = inbox(m.group(1), m.group(2));
            if (inbox == null) {
                send(ex, 404, Map.of("error", "inbox not found"));
            } else {
                List<Object> members = (List<Object>) inbox.get("members");
                send(ex, 200, Map.of("payload", agents(m.group(1)).stream()
                        .filter(a -> members.contains(a.get("id"))).toList()));
            }
        } else {
            send(ex, 404, Map.of("error", "no route " + method + " " + path));
        }
    }

    private void createConversation(HttpExchange ex, String account, Map<String, Object> req) throws Exception {
        Map<String, Object> contact = contacts.get(Long.valueOf(String.valueOf(req.get("contact_id"))));
        if (contact == null || inbox(account, String.valueOf(req.get("inbox_id"))) == null) {
            send(ex, 422, Map.of("error", "contact or inbox not found"));
            return;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("sender", Map.of("id", contact.get("id"), "name", String.valueOf(contact.get("name")),
                "identifier", String.valueOf(contact.get("identifier"))));
        meta.put("assignee", req.get("assignee_id") == null ? null : agent(account, String.valueOf(req.get("assignee_id"))));
        meta.put("team", team(account, req.get("team_id")));
        meta.put("channel", "Channel::Api");
        long now = Instant.now().getEpochSecond();
        Map<String, Object> conv = new LinkedHashMap<>();
        conv.put("id", ids.incrementAndGet());
        conv.put("account_id", Long.valueOf(account));
        conv.put("inbox_id", Long.valueOf(String.valueOf(req.get("inbox_id"))));
        conv.put("status", req.getOrDefault("status", "open"));
        conv.put("labels", new ArrayList<>());
        conv.put("additional_attributes", req.getOrDefault("additional_attributes", Map.of()));
        conv.put("custom_attributes", req.getOrDefault("custom_attributes", Map.of()));
        conv.put("meta", meta);
        conv.put("messages", new ArrayList<>());
        conv.put("created_at", now);
        conv.put("timestamp", now);
        conversations.put((Long) conv.get("id"), conv);
        send(ex, 200, conv);
    }

    private void conversationAction(HttpExchange ex, String account, Map<String, Object> conv, String action,
                                    String contentType, byte[] body) throws Exception {
        switch (action) {
            case "" -> send(ex, 200, conv);
            case "/toggle_status" -> {
                // The stub stores whatever status the body holds, null included, with no check
                // against the allowed statuses, whereas the platform accepts only its defined
                // conversation statuses.
                conv.put("status", JSON.readValue(body, Map.class).get("status"));
                send(ex, 200, Map.of("payload", Map.of("success", true, "conversation_id", conv.get("id"), "current_status", conv.get("status"))));
            }
            case "/labels" -> {
                conv.put("labels", new ArrayList<>((List<String>) JSON.readValue(body, Map.class).get("labels")));
                send(ex, 200, Map.of("payload", conv.get("labels")));
            }
            case "/assignments" -> {
                Map<String, Object> req = JSON.readValue(body, Map.class);
                Map<String, Object> agent = req.get("assignee_id") == null ? null : agent(account, String.valueOf(req.get("assignee_id")));
                meta(conv).put("assignee", agent);
                if (req.get("team_id") != null) {
                    meta(conv).put("team", team(account, req.get("team_id")));
                }
                send(ex, 200, agent == null ? Map.of() : agent);
            }
            case "/messages" -> {
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("id", ids.incrementAndGet());
                message.put("conversation_id", conv.get("id"));
                message.put("created_at", Instant.now().getEpochSecond());
                List<Map<String, Object>> attachments = new ArrayList<>();
                if (contentType != null && contentType.startsWith("multipart/form-data")) {
                    for (Map<String, Object> part : multipart(contentType, body)) {
                        String name = (String) part.get("name");
                        if (name.equals("attachments[]")) {
                            String file = message.get("id") + "-" + part.get("filename");
                            String type = (String) part.getOrDefault("type", "application/octet-stream");
                            media.put(file, new Object[]{type, part.get("data")});
                            attachments.add(Map.of("message_id", message.get("id"), "file_type", fileType(type),
                                    "data_url", baseUrl + "/media/" + file));
                        } else {
                            message.put(name, new String((byte[]) part.get("data"), StandardCharsets.UTF_8));
                        }
                    }
                    message.putIfAbsent("content_type", "text");
                } else {
                    Map<String, Object> req = JSON.readValue(body, Map.class);
                    message.put("content", req.get("content"));
                    message.put("message_type", req.getOrDefault("message_type", "outgoing"));
                    message.put("content_type", req.getOrDefault("content_type", "text"));
                    message.put("private", req.getOrDefault("private", false));
                }
                message.put("attachments", attachments);
                ((List<Object>) conv.get("messages")).add(message);
                send(ex, 200, message);
            }
            default -> send(ex, 404, Map.of("error", "no action " + action));
        }
    }

    private List<Map<String, Object>> agents(String account) {
        Map<String, Object> acc = accounts.get(account);
        return acc == null ? List.of() : (List<Map<String, Object>>) acc.get("agents");
    }

    private Map<String, Object> agent(String account, String id) {
        return agents(account).stream().filter(a -> String.valueOf(a.get("id")).equals(id)).findFirst().orElse(null);
    }

    private Map<String, Object> team(String account, Object teamId) {
        Map<String, Object> acc = accounts.get(account);
        Object name = teamId == null || acc == null ? null : ((Map<String, Object>) acc.get("teams")).get(String.valueOf(teamId));
        return name == null ? null : Map.of("id", Long.valueOf(String.valueOf(teamId)), "name", name);
    }

    private Map<String, Object> inbox(String account, String inboxId) {
        Map<String, Object> acc = accounts.get(account);
        return acc == null ? null : ((Map<String, Map<String, Object>>) acc.get("inboxes")).get(inboxId);
    }

    private static Map<String, Object> meta(Map<String, Object> conv) {
        return (Map<String, Object>) conv.get("meta");
    }

    private static String fileType(String contentType) {
        for (String kind : List.of("image", "audio", "video")) {
            if (contentType.startsWith(kind + "/")) {
                return kind;
            }
        }
        return "file";
    }

    private static boolean contains(Object value, String q) {
        return value != null && !q.isEmpty() && value.toString().contains(q);
    }

    /**
     * Splits a multipart/form-data body into parts with name, filename, type and data.
     */
    private static List<Map<String, Object>> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<Map<String, Object>> parts = new ArrayList<>();
        for (String chunk : text.split(Pattern.quote(boundary))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = chunk.substring(0, split);
            String content = chunk.substring(split + 4, chunk.endsWith("\r\n") ? chunk.length() - 2 : chunk.length());
            Map<String, Object> part = new HashMap<>();
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            part.put("name", name.group(1));
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                part.put("filename", filename.group(1));
            }
            Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            if (type.find()) {
                part.put("type", type.group(1));
            }
            part.put("data", content.getBytes(StandardCharsets.ISO_8859_1));
            parts.add(part);
        }
        return parts;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, Object body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        sendBytes(ex, status, JSON.writeValueAsBytes(body));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] bytes) throws Exception {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

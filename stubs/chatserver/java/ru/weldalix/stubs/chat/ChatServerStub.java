package ru.weldalix.stubs.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.java_websocket.WebSocket;

/**
 * Stands in for the chat server that ChatApi and WebSocketController talk to (docs/API.md): REST
 * under /api/visitor/... and the video-call page /webview.html on one port, the visitor web socket
 * on another, all in memory on localhost. The operator acts through /operator/... on the REST port
 * (the calls are listed at the operator routes below) or through {@link #operator()}. The showcase, prechat fields, questionnaire,
 * suggestions and ASR settings come from showcase.json.
 * Run: main [restPort [wsPort]], or -Dchat.rest.port, -Dchat.ws.port (defaults 8080, 8081);
 * -Dchat.settings (default stubs/chatserver/showcase.json), -Dchat.history.dir (default a temp dir).
 */
public final class ChatServerStub {
    private static final Gson ALL = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC)
            .disableHtmlEscaping().create();
    private static final Pattern NUMBER = Pattern.compile("(?<=/)\\d+(?=/|$)");

    private final HttpServer http;
    private final ChatSocket socket;
    private final ChatStore store;
    private final Path page;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** By session cookie value. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private volatile boolean unavailable;

    private static final class Session {
        final String token = UUID.randomUUID().toString();
        ChatStore.Visitor visitor;
    }

    private ChatServerStub(int restPort, int wsPort, Path settings, Path historyDir) throws Exception {
        socket = new ChatSocket(wsPort);
        socket.startAndWait();
        store = new ChatStore(JsonParser.parseString(Files.readString(settings)).getAsJsonObject(),
                historyDir, socket);
        page = settings.resolveSibling("webview.html");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), restPort), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the given ports (0: free ones) with the settings file of the system properties. */
    public static ChatServerStub start(int restPort, int wsPort) throws Exception {
        return start(restPort, wsPort,
                Path.of(System.getProperty("chat.settings", "stubs/chatserver/showcase.json")));
    }

    /** settings: a file like showcase.json, with webview.html beside it. */
    public static ChatServerStub start(int restPort, int wsPort, Path settings) throws Exception {
        return new ChatServerStub(restPort, wsPort, settings, Path.of(System.getProperty(
                "chat.history.dir", System.getProperty("java.io.tmpdir") + "/chat-history")));
    }

    public static void main(String[] args) throws Exception {
        ChatServerStub stub = start(
                args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("chat.rest.port", 8080),
                args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("chat.ws.port", 8081));
        System.out.println("Chat server stand-in: REST " + stub.apiHost() + ", socket " + stub.wsHost());
    }

    public int restPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return socket.getPort();
    }

    public String apiHost() {
        return "http://localhost:" + restPort();
    }

    public String wsHost() {
        return "ws://localhost:" + wsPort() + "/";
    }

    /** The operator side: acts on the conversations and reads what the visitor sent. */
    public ChatStore operator() {
        return store;
    }

    /** While set, the visitor's REST calls get 503, as during an outage of the server. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** Closes the visitors' open sockets, as a restart of the server does. */
    public void dropSockets() {
        socket.getConnections().forEach(WebSocket::close);
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        executor.shutdown();
        socket.stop(1000);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            List<Long> ids = new ArrayList<>();
            Matcher m = NUMBER.matcher(path);
            while (m.find()) {
                ids.add(Long.parseLong(m.group()));
            }
            String route = ex.getRequestMethod() + " " + NUMBER.matcher(path).replaceAll("#")
                    .replaceFirst("/video/\\w+$", "/video/*");
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/webview.html")) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
            } else if (path.startsWith("/avatars/")) { // the accounts' avatarUrl: files in avatars/ beside webview.html
                send(ex, 200, "image/png", Files.readAllBytes(page.resolveSibling(path.substring(1))));
            } else if (path.startsWith("/operator/")) {
                json(ex, ALL, 200, operator(route.replace("/operator/", ""), ids, last, query, body,
                        ex.getRequestHeaders().getFirst("Content-Type")));
            } else if (path.startsWith("/api/visitor/")) {
                if (unavailable) {
                    throw new ChatStore.Failure(503, "Сервис недоступен");
                }
                visitor(ex, route.replace("/api/visitor/#", ""), ids, last, query, body);
            } else {
                throw new ChatStore.Failure(404, "Нет такого адреса: " + path);
            }
        } catch (Exception e) {
            json(ex, ChatStore.GSON, e instanceof ChatStore.Failure f ? f.code : 500,
                    ChatStore.map("error", e instanceof ChatStore.Failure ? e.getMessage() : e.toString()));
        }
    }

    private void visitor(HttpExchange ex, String route, List<Long> ids, String last,
            Map<String, String> query, byte[] body) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher sessionId = Pattern.compile("SESSION=([\\w-]+)").matcher(cookie == null ? "" : cookie);
        Session session = sessionId.find() ? sessions.get(sessionId.group(1)) : null;
        if (route.equals("GET /api/visitor/csrf")) {
            if (session == null) {
                String id = UUID.randomUUID().toString();
                session = new Session();
                sessions.put(id, session);
                ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + id + "; Path=/; HttpOnly");
            }
            json(ex, ChatStore.GSON, 200, ChatStore.map("token", session.token));
            return;
        }
        if (route.equals("GET /conversations/#/files/#")) {
            ChatStore.StoredFile f = store.file(ids.get(2));
            send(ex, 200, f.mimeType, f.data);
            return;
        }
        if (ids.get(0) != store.showcaseId) {
            throw new ChatStore.Failure(404, "Нет витрины " + ids.get(0));
        }
        if (route.equals("GET /showcase")) { // public: the SDK asks for it before the handshake
            json(ex, ChatStore.GSON, 200, store.showcase());
            return;
        }
        if (session == null || !session.token.equals(ex.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
            throw new ChatStore.Failure(401, "Нет сессии или CSRF-токена");
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonObject in = body.length == 0 || type == null || !type.contains("json") ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (route.equals("POST /authorize")) {
            session.visitor = store.visitor(ChatStore.str(in, "username"));
        } else if (session.visitor == null) {
            session.visitor = store.visitor(null);
        }
        ChatStore.Visitor v = session.visitor;
        long c = ids.size() > 1 ? ids.get(1) : 0;
        Object out = switch (route) {
            case "POST /authorize" -> store.authorize(v, in.has("attributes")
                    ? strings(in.getAsJsonObject("attributes")) : Map.of());
            case "POST /welcome" -> store.welcome(v, strings(in));
            case "GET /showcase" -> store.showcase();
            case "GET /welcome-data" -> store.welcomeData();
            case "GET /history" -> store.history(v, Integer.parseInt(query.getOrDefault("page", "0")));
            case "GET /conversations/#/events" -> store.events(v, c,
                    query.containsKey("since") ? Long.valueOf(query.get("since")) : null);
            case "GET /conversations/#" -> store.conversation(v, c);
            case "POST /conversations/#/events/#/read" -> ok(() -> store.status(v, c, ids.get(2), true));
            case "POST /conversations/#/events/#/delivered" ->
                    ok(() -> store.status(v, c, ids.get(2), false));
            case "POST /conversations/#/typing" -> ok(() -> store.typing(v, c));
            case "POST /conversations/#/rate" -> ok(() -> store.rate(v, c, in.get("rating").getAsInt()));
            case "POST /conversations/#/rate-request" -> ok(() -> store.rateRequest(v, c));
            case "POST /conversations/#/route-to-operator" -> ok(() -> store.routeToOperator(v, c));
            case "POST /attributes" -> ok(() -> store.attributes(v, strings(in)));
            case "POST /conversations" -> store.start(v, in);
            case "POST /conversations/#/messages", "POST /conversations/#/attachments" ->
                    store.message(v, c, in, false);
            case "POST /conversations/#/voice-messages" -> store.message(v, c, in, true);
            case "POST /conversations/#/files" -> upload(type, body);
            case "GET /suggestions" -> store.suggestions(query.get("text"));
            case "POST /conversations/#/button-click" -> ok(() -> store.buttonClick(v, c, in));
            case "GET /conversations/#/questionnaire" -> store.questionnaire(v, c);
            case "POST /conversations/#/questionnaire" -> store.submitQuestionnaire(v, c, in);
            case "POST /conversations/#/questionnaire/finish" -> store.finishQuestionnaire(v, c);
            case "POST /history/email" -> store.saveHistory(v, ChatStore.str(in, "email"));
            case "GET /asr-settings" -> store.asrSettings();
            case "POST /conversations/#/video/*" -> ok(() -> store.videoSignal(v, c, last, in.toString()));
            default -> throw new ChatStore.Failure(404, "Нет такого адреса");
        };
        json(ex, ChatStore.GSON, out == null ? 204 : 200, out);
    }

    /**
     * Under /operator/, answered as JSON: GET conversations, visitors, conversations/{c} (this
     * marks the visitor's messages delivered); POST conversations/{c}/messages (JSON, see
     * ChatStore.send(long, JsonObject)), /files?name=..&text=.. (raw body with its Content-Type),
     * /typing, /assign[?accountId=..], /resolve, /read, /rate-request, /questionnaire, /speech (raw
     * audio; none: the error), /video/{answer|candidate|microphone|camera|reject} (raw details);
     * POST showcase?blocked=true|false, online?value=true|false, visitors/{v}/conversations (raw text).
     */
    private Object operator(String route, List<Long> ids, String last, Map<String, String> query,
            byte[] body, String contentType) {
        long c = ids.isEmpty() ? 0 : ids.get(0);
        String text = new String(body, StandardCharsets.UTF_8);
        return switch (route) {
            case "GET conversations" -> store.conversations();
            case "GET visitors" -> store.visitors();
            case "GET conversations/#" -> store.conversation(c);
            case "POST conversations/#/read" -> ok(() -> store.read(c));
            case "POST conversations/#/messages" ->
                    store.send(c, JsonParser.parseString(text).getAsJsonObject());
            case "POST conversations/#/files" -> store.sendFile(c, query.getOrDefault("name", "file"),
                    contentType, body, query.get("text"));
            case "POST conversations/#/typing" -> ok(() -> store.typing(c));
            case "POST conversations/#/assign" -> ok(() -> store.assign(c,
                    query.containsKey("accountId") ? Long.valueOf(query.get("accountId")) : null));
            case "POST conversations/#/resolve" -> ok(() -> store.resolve(c));
            case "POST conversations/#/rate-request" -> ok(() -> store.askRating(c));
            case "POST conversations/#/questionnaire" -> ok(() -> store.askQuestionnaire(c));
            case "POST conversations/#/speech" -> ok(() -> store.speech(c, contentType, body));
            case "POST showcase" -> ok(() -> store.setBlocked(Boolean.parseBoolean(query.get("blocked"))));
            case "POST online" -> ok(() -> store.setOnline(Boolean.parseBoolean(query.get("value"))));
            case "POST visitors/#/conversations" -> store.startConversation(c, text);
            case "POST conversations/#/video/*" -> ok(() -> store.video(c, last, text));
            default -> throw new ChatStore.Failure(404, "Нет такого адреса");
        };
    }

    /** The one part "file" of a multipart/form-data body. */
    private Object upload(String type, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int dataStart = text.indexOf("\r\n\r\n") + 4;
        int dataEnd = text.indexOf(boundary, dataStart);
        if (dataStart < 4 || dataEnd < 0) {
            throw new ChatStore.Failure(400, "Нет части file");
        }
        String headers = new String(body, 0, dataStart, StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
        Matcher mime = Pattern.compile("(?i)Content-Type: *([^\\r\\n]+)").matcher(headers);
        return store.upload(name.find() ? name.group(1) : "file",
                mime.find() ? mime.group(1).trim() : "application/octet-stream",
                Arrays.copyOfRange(body, dataStart, dataEnd));
    }

    private static Object ok(Runnable action) {
        action.run();
        return new JsonObject();
    }

    private static Map<String, String> strings(JsonObject in) {
        Map<String, String> values = new HashMap<>();
        in.entrySet().forEach(e -> values.put(e.getKey(),
                e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
        return values;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** Written under the store's lock, as the events may change meanwhile. */
    private void json(HttpExchange ex, Gson gson, int code, Object body) throws IOException {
        String text;
        synchronized (store) {
            text = body == null ? null : gson.toJson(body);
        }
        send(ex, code, "application/json; charset=utf-8",
                text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, data == null ? -1 : data.length);
        if (data != null) {
            ex.getResponseBody().write(data);
        }
        ex.close();
    }
}

package ru.weldalix.stubs.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stands in for the chat server's memory and the operator's desk: visitors, conversations with
 * their events, files, ratings, questionnaires, and the operator's acts. Every new event and act is
 * pushed to the visitor's web socket as the SDK reads it. The public methods are the operator side
 * (ChatServerStub serves them under /operator/...); the package ones answer the visitor's REST calls.
 */
public final class ChatStore {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Set<String> DIRECTED = Set.of("TEXT", "SELECTION", "SELECTION_ANSWER",
            "ATTACH", "VOICE_MESSAGE", "INPUT_REQUEST");

    /** An error answered as the HTTP status code with {"error": message}. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class Visitor {
        public long id;
        public String username;
        public final Map<String, String> attributes = new LinkedHashMap<>();
    }

    /** The JSON form of the SDK's ChatConversation; the transient fields stay on the server. */
    public static final class Conversation {
        public long id, visitorId;
        public boolean robotProcessed, recommendToReroute, operatorAssigned, resolved;
        public transient Long accountId;
        public transient Integer rating;
        public transient boolean questionnaireAsked, questionnaireDone;
        public transient long visitorTypingAt;
        public transient final Map<String, String> questionnaireAnswers = new LinkedHashMap<>();
        public transient final List<String> buttonClicks = new ArrayList<>();
        public transient final List<String> videoSignals = new ArrayList<>();
        public transient final List<Event> events = new ArrayList<>();
    }

    public static final class Event {
        public long id, creationTimestamp, conversationId, showcaseId;
        public String type, direction;
        public Long readTimestamp, deliverTimestamp, accountId;
        public TextView textView;
        public Map<String, String> attribute;
        public JsonElement location;
        public Reply reply;
    }

    public static final class TextView {
        public String text, detailedText, tooltipText, userGeneratedUid;
        public boolean html;
        public Long attachId;
        public long duration;
        public List<Map<String, String>> buttons;
        public boolean buttonsBlockText;

        public TextView(String text) {
            this.text = text;
        }
    }

    public static final class Reply {
        public long eventId, conversationId;
        public boolean accessibleInHistory = true;
        public String direction, type;
        public Long accountId;
        public Event view;
    }

    public static final class StoredFile {
        public long id, length;
        public String filename, md5, mimeType;
        public transient byte[] data;
    }

    final long showcaseId;
    private final JsonObject settings;
    private final JsonObject showcase;
    private final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    private final Path historyDir;
    private final ChatSocket socket;
    private final Map<Long, Visitor> visitors = new LinkedHashMap<>();
    private final Map<Long, Conversation> conversations = new LinkedHashMap<>();
    private final Map<Long, StoredFile> files = new LinkedHashMap<>();
    private boolean online;
    private long visitorSeq, conversationSeq, eventSeq, fileSeq, lastTime;

    ChatStore(JsonObject settings, Path historyDir, ChatSocket socket) {
        this.settings = settings;
        this.historyDir = historyDir;
        this.socket = socket;
        showcaseId = settings.get("showcaseId").getAsLong();
        showcase = settings.getAsJsonObject("showcase");
        online = settings.get("online").getAsBoolean();
        settings.getAsJsonArray("accounts").forEach(a -> accounts.put(
                a.getAsJsonObject().get("accountId").getAsLong(), a.getAsJsonObject()));
    }

    // ---- visitor side ----

    synchronized Visitor visitor(String username) {
        for (Visitor v : visitors.values()) {
            if (username != null && username.equals(v.username)) {
                return v;
            }
        }
        Visitor v = new Visitor();
        v.id = ++visitorSeq;
        v.username = username;
        visitors.put(v.id, v);
        return v;
    }

    synchronized Map<String, Object> authorize(Visitor v, Map<String, String> attributes) {
        attributes(v, attributes);
        return map("authData", map("username", v.username, "attributes", v.attributes,
                "visitorId", v.id));
    }

    synchronized Map<String, Object> welcome(Visitor v, Map<String, String> params) {
        attributes(v, params);
        return map("online", online, "conversation", open(v), "showcase", showcase,
                "needRateRequest", settings.get("needRateRequest").getAsBoolean(),
                "maxFileSize", settings.get("maxFileSize").getAsLong(), "humanAvailable", online,
                "inlinePrechat", settings.get("inlinePrechat").getAsBoolean());
    }

    synchronized JsonObject showcase() {
        return showcase;
    }

    synchronized Map<String, Object> welcomeData() {
        return map("showcase", showcase, "offlineFields", settings.get("offlineFields"),
                "commonOnlineFields", settings.get("prechatFields"));
    }

    /**
     * Page N: the events of the visitor's N-th conversation from the newest (page 0 is the open
     * one, if any), as the SDK turns one page further once a conversation is open or started.
     */
    synchronized Map<String, Object> history(Visitor v, int page) {
        List<Conversation> own = conversations.values().stream().filter(c -> c.visitorId == v.id).toList();
        return page >= own.size() ? null : map("events", events(own.get(own.size() - 1 - page).events));
    }

    synchronized Map<String, Object> events(Visitor v, long c, Long since) {
        return events(own(v, c).events.stream()
                .filter(e -> since == null || e.creationTimestamp > since).toList());
    }

    synchronized Map<String, Object> conversation(Visitor v, long c) {
        Conversation conv = own(v, c);
        return map("chatConversation", conv, "account", accounts.get(conv.accountId),
                "canTypeMessages", true);
    }

    /** The visitor got (read = false) or read the operator's events up to eventId. */
    synchronized void status(Visitor v, long c, long eventId, boolean read) {
        mark(own(v, c), "TO_VISITOR", eventId, read);
    }

    synchronized void typing(Visitor v, long c) {
        own(v, c).visitorTypingAt = now();
    }

    synchronized void rate(Visitor v, long c, int rating) {
        Conversation conv = own(v, c);
        conv.rating = rating;
        event(conv, "RATE_RESPONSE", "FROM_VISITOR", null, new TextView(String.valueOf(rating)));
    }

    synchronized void rateRequest(Visitor v, long c) {
        askRating(own(v, c).id);
    }

    synchronized void routeToOperator(Visitor v, long c) {
        Conversation conv = own(v, c);
        conv.recommendToReroute = false;
        event(conv, "ROUTING", "NONE", null, null);
        assign(conv.id, null);
    }

    synchronized void attributes(Visitor v, Map<String, String> attributes) {
        attributes.forEach((k, value) -> {
            if (value != null) {
                v.attributes.put(k, value);
            }
        });
    }

    synchronized Map<String, Object> start(Visitor v, JsonObject request) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (request.has("prechatFields") && request.get("prechatFields").isJsonArray()) {
            request.getAsJsonArray("prechatFields").forEach(f -> fields.put(
                    str(f.getAsJsonObject(), "key"), str(f.getAsJsonObject(), "value")));
        }
        attributes(v, fields);
        Long duration = lng(request, "voiceMessageDuration");
        return visitorMessage(v, null, request, str(request, "messageId"), str(request, "messageText"),
                lng(request, "attachId"), duration, duration != null,
                validate(settings.getAsJsonArray("prechatFields"), fields));
    }

    /** A message (guid, text), an attachment (fileId) or, with voice, a voice message (fileId, duration). */
    synchronized Map<String, Object> message(Visitor v, long c, JsonObject request, boolean voice) {
        return visitorMessage(v, own(v, c), request, str(request, "guid"), str(request, "text"),
                lng(request, "fileId"), lng(request, "duration"), voice, new ArrayList<>());
    }

    synchronized StoredFile upload(String filename, String mimeType, byte[] data) {
        if (data.length > settings.get("maxFileSize").getAsLong()) {
            throw new Failure(413, "Файл слишком большой");
        }
        StoredFile f = new StoredFile();
        f.id = ++fileSeq;
        f.filename = filename;
        f.mimeType = mimeType;
        f.length = data.length;
        f.data = data;
        try {
            f.md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        files.put(f.id, f);
        return f;
    }

    synchronized StoredFile file(long id) {
        StoredFile f = files.get(id);
        if (f == null) {
            throw new Failure(404, "Файл не найден");
        }
        return f;
    }

    /** The suggestions of the settings whose text contains the typed text, ignoring case. */
    synchronized Map<String, Object> suggestions(String text) {
        String typed = text == null ? "" : text.trim().toLowerCase();
        return web(settings.getAsJsonArray("suggestions").asList().stream().filter(s -> !typed.isEmpty()
                && str(s.getAsJsonObject(), "text").toLowerCase().contains(typed)).toList(), List.of());
    }

    synchronized void buttonClick(Visitor v, long c, JsonObject request) {
        own(v, c).buttonClicks.add(lng(request, "selectionEventId") + ":" + str(request, "buttonKey"));
    }

    synchronized Map<String, Object> questionnaire(Visitor v, long c) {
        Conversation conv = own(v, c);
        JsonObject q = settings.getAsJsonObject("questionnaire");
        return !conv.questionnaireAsked || conv.questionnaireDone ? null
                : map("fields", q.get("fields"), "sheet", map("header", str(q, "header")));
    }

    synchronized Map<String, Object> submitQuestionnaire(Visitor v, long c, JsonObject request) {
        Conversation conv = own(v, c);
        Map<String, String> answers = new LinkedHashMap<>();
        request.getAsJsonArray("answers").forEach(a -> answers.put(
                str(a.getAsJsonObject(), "key"), str(a.getAsJsonObject(), "value")));
        List<Map<String, Object>> errors = validate(
                settings.getAsJsonObject("questionnaire").getAsJsonArray("fields"), answers);
        if (errors.isEmpty()) {
            conv.questionnaireAnswers.putAll(answers);
        }
        return web(null, errors);
    }

    synchronized Map<String, Object> finishQuestionnaire(Visitor v, long c) {
        own(v, c).questionnaireDone = true;
        return web(null, List.of());
    }

    /** Writes the transcript of the visitor's conversations to a file in place of the mail. */
    synchronized Map<String, Object> saveHistory(Visitor v, String email) throws IOException {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return web(null, List.of(map("field", "email", "message", "Неверный адрес e-mail")));
        }
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
                .withZone(ZoneId.systemDefault());
        StringBuilder text = new StringBuilder("To: " + email + "\n");
        for (Conversation conv : conversations.values()) {
            if (conv.visitorId != v.id) {
                continue;
            }
            text.append("\nДиалог ").append(conv.id).append('\n');
            for (Event e : conv.events) {
                String who = "FROM_VISITOR".equals(e.direction) ? "Посетитель"
                        : e.accountId != null ? str(accounts.get(e.accountId), "showName") : "Чат";
                StoredFile f = e.textView == null || e.textView.attachId == null ? null
                        : files.get(e.textView.attachId);
                text.append(format.format(Instant.ofEpochMilli(e.creationTimestamp))).append(' ')
                        .append(who).append(": ").append(e.type)
                        .append(e.textView == null ? "" : " " + e.textView.text)
                        .append(f == null ? "" : " [" + f.filename + "]").append('\n');
            }
        }
        Files.createDirectories(historyDir);
        Files.writeString(historyDir.resolve("history-" + v.id + "-" + now() + ".txt"), text);
        return web(null, List.of());
    }

    synchronized JsonObject asrSettings() {
        return settings.getAsJsonObject("asr");
    }

    synchronized void videoSignal(Visitor v, long c, String kind, String body) {
        own(v, c).videoSignals.add(kind + " " + body);
    }

    // ---- operator side ----

    public synchronized List<Conversation> conversations() {
        return new ArrayList<>(conversations.values());
    }

    public synchronized List<Visitor> visitors() {
        return new ArrayList<>(visitors.values());
    }

    /** How many web sockets the visitor holds open. */
    public int sockets(long visitorId) {
        return socket.count(visitorId);
    }

    /** The conversation as the operator opens it: the visitor's messages become delivered. */
    public synchronized Conversation conversation(long c) {
        mark(conv(c), "FROM_VISITOR", Long.MAX_VALUE, false);
        return conv(c);
    }

    /** The operator reads the visitor's messages. */
    public synchronized void read(long c) {
        mark(conv(c), "FROM_VISITOR", Long.MAX_VALUE, true);
    }

    public synchronized Event sendText(long c, String text) {
        return send(c, "TEXT", new TextView(text), null);
    }

    /** buttons: maps with "key" (sent back on a click), "value" (the label) and "url" (optional). */
    public synchronized Event sendButtons(long c, String text, boolean blockText,
            List<Map<String, String>> buttons) {
        TextView tv = new TextView(text);
        tv.buttons = buttons;
        tv.buttonsBlockText = blockText;
        return send(c, "SELECTION", tv, null);
    }

    public synchronized Event sendDetails(long c, String text, String details) {
        TextView tv = new TextView(text);
        tv.detailedText = details;
        return send(c, "TEXT", tv, null);
    }

    public synchronized Event sendTooltip(long c, String text, String tooltip) {
        TextView tv = new TextView(text);
        tv.tooltipText = tooltip;
        return send(c, "TEXT", tv, null);
    }

    public synchronized Event requestLocation(long c, String text) {
        return send(c, "INPUT_REQUEST", new TextView(text), null);
    }

    /** An image (image/* type) or any other file. */
    public synchronized Event sendFile(long c, String filename, String mimeType, byte[] data,
            String text) {
        TextView tv = new TextView(text == null ? "" : text);
        tv.attachId = upload(filename, mimeType, data).id;
        return send(c, "ATTACH", tv, null);
    }

    /**
     * The message of the JSON {"type", "text", "html", "detailedText", "tooltipText", "buttons",
     * "buttonsBlockText", "locationRequest", "replyId"}; type defaults to SELECTION with buttons,
     * INPUT_REQUEST with locationRequest, else TEXT (SYSTEM, AGENT_HANDLING... are service events).
     */
    public synchronized Event send(long c, JsonObject message) {
        TextView tv = GSON.fromJson(message, TextView.class);
        String type = message.has("type") ? str(message, "type") : tv.buttons != null ? "SELECTION"
                : message.has("locationRequest") ? "INPUT_REQUEST" : "TEXT";
        return send(c, type, tv, lng(message, "replyId"));
    }

    public synchronized Event send(long c, String type, TextView textView, Long replyId) {
        Conversation conv = conv(c);
        Event e = event(conv, type, DIRECTED.contains(type) ? "TO_VISITOR" : "NONE",
                conv.accountId, textView);
        if ("INPUT_REQUEST".equals(type)) {
            e.attribute = map("key", "LOCATION");
        }
        e.reply = reply(conv, replyId);
        return e;
    }

    public synchronized void typing(long c) {
        Conversation conv = conv(c);
        JsonObject account = accounts.get(conv.accountId);
        socket.push(conv.visitorId, "CONVERSATION_AGENT_TYPING",
                (account == null ? "Оператор" : str(account, "showName")) + " печатает...");
    }

    /** Hands the conversation to the account; null picks the first one that is not a robot. */
    public synchronized void assign(long c, Long accountId) {
        Conversation conv = conv(c);
        Long id = accountId != null ? accountId : accounts.values().stream()
                .filter(a -> !a.get("robot").getAsBoolean())
                .map(a -> a.get("accountId").getAsLong()).findFirst().orElseThrow();
        if (!accounts.containsKey(id)) {
            throw new Failure(404, "Нет оператора " + id);
        }
        conv.accountId = id;
        conv.operatorAssigned = true;
        conv.robotProcessed = accounts.get(id).get("robot").getAsBoolean();
        event(conv, "ASSIGN", "NONE", id, null);
    }

    public synchronized void resolve(long c) {
        Conversation conv = conv(c);
        conv.resolved = true;
        event(conv, "RESOLVE", "NONE", conv.accountId, null);
    }

    public synchronized void askRating(long c) {
        Conversation conv = conv(c);
        event(conv, "RATE_REQUEST", "NONE", conv.accountId, null);
    }

    /** The questionnaire of the settings is offered once the conversation is resolved and rated. */
    public synchronized void askQuestionnaire(long c) {
        conv(c).questionnaireAsked = true;
    }

    public synchronized void setBlocked(boolean blocked) {
        showcase.addProperty("blocked", blocked);
        socket.push(-1, "SHOWCASE_UPDATE", null);
    }

    public synchronized void setOnline(boolean online) {
        this.online = online;
    }

    /** kind: ANSWER or CANDIDATE (details: the WebRTC JSON), MICROPHONE or CAMERA ("on"/"off"), REJECT. */
    public synchronized void video(long c, String kind, String details) {
        socket.push(conv(c).visitorId, "WEBRTC_" + kind.toUpperCase(), details);
    }

    /** Plays the audio to the visitor (TEXT_TO_SPEECH); without audio the visitor gets the error. */
    public synchronized void speech(long c, String mimeType, byte[] audio) {
        Conversation conv = conv(c);
        if (audio == null || audio.length == 0) {
            socket.push(conv.visitorId, "TEXT_TO_SPEECH_ERROR", null);
        } else {
            socket.push(conv.visitorId, "TEXT_TO_SPEECH",
                    String.valueOf(upload("speech.wav", mimeType, audio).id));
        }
    }

    /** The operator writes first: a new conversation when the visitor has no open one. */
    public synchronized Conversation startConversation(long visitorId, String text) {
        Visitor v = visitors.get(visitorId);
        if (v == null) {
            throw new Failure(404, "Нет посетителя " + visitorId);
        }
        Conversation conv = open(v);
        if (conv == null) {
            conv = newConversation(v);
            assign(conv.id, null);
            socket.push(v.id, "CONVERSATION_INITIALIZED", null);
        }
        sendText(conv.id, text);
        return conv;
    }

    // ---- helpers ----

    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Conversation conv(long c) {
        Conversation conv = conversations.get(c);
        if (conv == null) {
            throw new Failure(404, "Диалог " + c + " не найден");
        }
        return conv;
    }

    private Conversation own(Visitor v, long c) {
        Conversation conv = conv(c);
        if (conv.visitorId != v.id) {
            throw new Failure(404, "Диалог " + c + " не найден");
        }
        return conv;
    }

    private Conversation open(Visitor v) {
        Conversation open = null;
        for (Conversation c : conversations.values()) {
            if (c.visitorId == v.id && !c.resolved) {
                open = c;
            }
        }
        return open;
    }

    private Conversation newConversation(Visitor v) {
        Conversation conv = new Conversation();
        conv.id = ++conversationSeq;
        conv.visitorId = v.id;
        conversations.put(conv.id, conv);
        return conv;
    }

    private Event event(Conversation conv, String type, String direction, Long accountId,
            TextView textView) {
        Event e = new Event();
        e.id = ++eventSeq;
        e.type = type;
        e.direction = direction;
        e.creationTimestamp = now();
        e.conversationId = conv.id;
        e.showcaseId = showcaseId;
        e.accountId = accountId;
        e.textView = textView;
        conv.events.add(e);
        socket.push(conv.visitorId, "CONVERSATION_NEW_EVENT", null);
        return e;
    }

    /**
     * The visitor's text, file, voice, location or button answer (buttonKey), in conv or, when
     * null, in the open conversation or a new one (then the answer is the StartResult).
     */
    private Map<String, Object> visitorMessage(Visitor v, Conversation conv, JsonObject request,
            String guid, String text, Long fileId, Long duration, boolean voice,
            List<Map<String, Object>> errors) {
        boolean location = request.has("location") && !request.get("location").isJsonNull();
        if (conv != null && conv.resolved) {
            errors.add(map("field", "text", "message", "Диалог завершён"));
        } else if (text.isEmpty() && fileId == null && !location) {
            errors.add(map("field", "text", "message", "Введите сообщение"));
        } else if (fileId != null && !files.containsKey(fileId)) {
            errors.add(map("field", "fileId", "message", "Файл не найден"));
        }
        if (!errors.isEmpty()) {
            return web(null, errors);
        }
        Conversation target = conv != null ? conv : open(v) != null ? open(v) : newConversation(v);
        TextView tv = new TextView(text);
        tv.userGeneratedUid = guid;
        tv.attachId = fileId;
        tv.duration = duration == null ? 0 : duration;
        boolean button = request.has("buttonKey") && !request.get("buttonKey").isJsonNull();
        Event e = event(target, button ? "SELECTION_ANSWER" : voice ? "VOICE_MESSAGE"
                : fileId != null ? "ATTACH" : "TEXT", "FROM_VISITOR", null, tv);
        e.location = location ? request.get("location") : null;
        e.reply = reply(target, lng(request, "replyId"));
        return web(conv != null ? e : map("visitorId", v.id, "conversationId", target.id,
                "showcaseId", showcaseId, "event", e), errors);
    }

    private Reply reply(Conversation conv, Long replyId) {
        Event quoted = replyId == null ? null : conversations.values().stream()
                .filter(c -> c.visitorId == conv.visitorId).flatMap(c -> c.events.stream())
                .filter(e -> e.id == replyId).findFirst().orElse(null);
        if (quoted == null) {
            return null;
        }
        Reply r = new Reply();
        r.eventId = quoted.id;
        r.conversationId = quoted.conversationId;
        r.direction = quoted.direction;
        r.accountId = quoted.accountId;
        r.type = quoted.type;
        r.view = quoted;
        return r;
    }

    /** Marks one side's events up to upTo delivered (and read), and tells the visitor's socket. */
    private void mark(Conversation conv, String direction, long upTo, boolean read) {
        long now = now();
        Event last = null;
        for (Event e : conv.events) {
            if (e.id <= upTo && direction.equals(e.direction)
                    && (e.deliverTimestamp == null || read && e.readTimestamp == null)) {
                if (e.deliverTimestamp == null) {
                    e.deliverTimestamp = now;
                }
                if (read && e.readTimestamp == null) {
                    e.readTimestamp = now;
                }
                last = e;
            }
        }
        if (last != null) {
            socket.push(conv.visitorId, "CONVERSATION_MESSAGE_STATUS_UPDATE", GSON.toJson(map(
                    direction.equals("TO_VISITOR") ? "operatorEvent" : "visitorEvent", map("id", last.id,
                            "deliverTimestamp", last.deliverTimestamp, "readTimestamp", last.readTimestamp))));
        }
    }

    /** Events with the accounts and files that they (and the events they quote) name. */
    private Map<String, Object> events(List<Event> list) {
        Map<String, Object> accountMap = new LinkedHashMap<>();
        Map<String, Object> attachmentsMap = new LinkedHashMap<>();
        for (Event e : list) {
            for (Event x = e; x != null; x = x.reply == null ? null : x.reply.view) {
                if (x.accountId != null && accounts.containsKey(x.accountId)) {
                    accountMap.put(x.accountId.toString(), accounts.get(x.accountId));
                }
                if (x.textView != null && x.textView.attachId != null) {
                    attachmentsMap.put(x.textView.attachId.toString(), files.get(x.textView.attachId));
                }
            }
        }
        return map("events", list, "accountMap", accountMap, "attachmentsMap", attachmentsMap);
    }

    /** Required fields must have a value, e-mail fields a valid address. */
    private static List<Map<String, Object>> validate(JsonArray fields, Map<String, String> values) {
        List<Map<String, Object>> errors = new ArrayList<>();
        for (JsonElement f : fields) {
            JsonElement field = f.getAsJsonObject().get("field");
            JsonObject attribute = f.getAsJsonObject().getAsJsonObject("attribute")
                    .getAsJsonObject("attribute");
            String key = str(attribute, "key");
            String value = values.getOrDefault(key, "");
            if (field != null && field.isJsonObject() && field.getAsJsonObject().get("required")
                    .getAsBoolean() && value.isBlank()) {
                errors.add(map("field", key, "message", "Заполните поле"));
            } else if ("EMAIL".equals(str(attribute, "type")) && !value.isEmpty()
                    && !EMAIL.matcher(value).matches()) {
                String text = str(attribute, "validationErrorText");
                errors.add(map("field", key, "message", text.isEmpty() ? "Неверный адрес e-mail" : text));
            }
        }
        return errors;
    }

    static Map<String, Object> web(Object result, List<Map<String, Object>> errors) {
        return map("status", errors.isEmpty() ? "OK" : "ERROR", "result", result, "errors", errors);
    }

    /** The string member, "" when absent or null. */
    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static Long lng(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }

    @SuppressWarnings("unchecked")
    static <V> Map<String, V> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return (Map<String, V>) m;
    }
}

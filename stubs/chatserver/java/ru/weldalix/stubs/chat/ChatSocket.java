package ru.weldalix.stubs.chat;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stands in for the chat server's visitor web socket: the SDK opens it at
 * wsHost + "?type=visitor&id=<visitorId>&timestamp=<millis>", and the server pushes text frames
 * {"type": T, "details": D, "timestamp": millis} to the visitor's open sockets.
 */
final class ChatSocket extends WebSocketServer {
    private final Map<WebSocket, Long> visitors = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    ChatSocket(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    void startAndWait() throws Exception {
        start();
        started.await();
        if (failure != null) {
            throw failure;
        }
    }

    /** Sends a frame to every socket of the visitor, or of every visitor when visitorId is -1. */
    void push(long visitorId, String type, String details) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("type", type);
        frame.put("details", details);
        frame.put("timestamp", System.currentTimeMillis());
        String text = ChatStore.GSON.toJson(frame);
        visitors.forEach((socket, id) -> {
            if ((visitorId == -1 || id == visitorId) && socket.isOpen()) {
                socket.send(text);
            }
        });
    }

    int count(long visitorId) {
        return (int) visitors.entrySet().stream()
                .filter(e -> e.getValue() == visitorId && e.getKey().isOpen()).count();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        long id = 0;
        String query = URI.create(handshake.getResourceDescriptor()).getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                id = Long.parseLong(pair.substring(3));
            }
        }
        visitors.put(socket, id);
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        visitors.remove(socket);
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
        if (socket == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}

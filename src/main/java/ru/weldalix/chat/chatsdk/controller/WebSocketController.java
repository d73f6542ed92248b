/*
 * Keeps one websocket connection open for a visitor id and restarts it after a close or error.
 * connect builds the URI, closes any earlier client, gives a wss connection a socket from the
 * default SSL context, and starts the client. The client's callbacks arrive on its own thread, and
 * they post state changes and messages to a Handler on the thread that built the controller. After
 * a failure the state becomes ERROR at once, CONNECTING after half of RECONNECT_TIMEOUT, and
 * connect runs again after the full timeout. No retry happens if closeSocket was called or a newer
 * client replaced the failing one.
 */
package ru.weldalix.chat.chatsdk.controller;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketController {
    private static final  String TAG = "WebSocketController";
    public  WebSocketClient wsClient;
    private final Handler handler = new Handler();
    private long userId;
    private WebSocketConnectionListener webSocketConnectionListener;
    public WebSocketMessageListener messageListener;
    private WebSocketState socketState = WebSocketState.NONE;
    /**
     * Starts at the controller's creation time and is replaced by the timestamp of each parsed
     * message, so every connect URI carries the time of the latest event seen.
     */
    private long lastEventTimestamp = new Date().getTime();
    private boolean shuttingDown = false;
    private static final long RECONNECT_TIMEOUT = 4000;
    private final String wsHost;

    public WebSocketController(String wsHost, WebSocketMessageListener messageListener) {
        this.wsHost = wsHost;
        this.messageListener = messageListener;
    }

    public void connect(long userId, WebSocketConnectionListener webSocketConnectionListener) {
        // Computed before the state is overwritten, so the listener hears CONNECTING only on
        // entry. A retry that arrives after the half-timeout step finds CONNECTING already set and
        // stays silent.
        boolean stateChanged = socketState != WebSocketState.CONNECTING;

        socketState = WebSocketState.CONNECTING;
        shuttingDown = false;
        this.userId = userId;
        this.webSocketConnectionListener = webSocketConnectionListener;

        URI uri = URI.create(wsHost + "?type=visitor&id=" + userId + "&timestamp=" + lastEventTimestamp);
        // Each attempt gets a fresh client, so its errored flag starts false. The client of an
        // earlier connect is closed, so only one socket stays open.
        if (wsClient != null) {
            wsClient.close();
        }
        wsClient = new ChatWSClient(uri);

        String scheme = uri.getScheme();
        if (scheme.equals("wss")) {
            final SSLSocketFactory factory;
            try {
                SSLContext context = SSLContext.getDefault();
                factory = context.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Failed to establish WSS connection: " + e.getMessage(), e);
                // onClose posts calls to the listener, so it is only invoked when a listener
                // exists. The method then returns without connecting, and the retry that onClose
                // schedules tries again.
                if (webSocketConnectionListener != null) {
                    // report the failure through the regular close handling
                    wsClient.onClose(-1, e.getMessage(), false);
                }
                return;
            }
            try {
                wsClient.setSocket(factory.createSocket());
            } catch (IOException e) {
                Log.e(TAG, "Failed to establish WSS connection: " + e.getMessage(), e);
                if (webSocketConnectionListener != null) {
                    // report the failure through the regular close handling
                    wsClient.onClose(-1, e.getMessage(), false);
                }
                return;
            }
        }
        // WebSocketClient.connect returns at once and opens the socket on its own thread. The
        // outcome arrives through onOpen, onClose or onError.
        wsClient.connect();
        if (stateChanged) {
            webSocketConnectionListener.onWebSocketStateChanged(socketState);
        }
    }

    public void closeSocket() {
        // Set before close so that the onClose this triggers schedules no retry. The listener is
        // not told about the switch to NONE.
        shuttingDown = true;
        if (wsClient != null) {
            wsClient.close();
            socketState = WebSocketState.NONE;
        }
    }

    /**
     * errored belongs to one client. Once onError has scheduled a retry, any later onClose or
     * onError of the same client returns early, so one failure leads to one reconnect.
     */
    private class ChatWSClient extends WebSocketClient {
        private boolean errored = false;

        public ChatWSClient(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d(TAG, "onOpen");
            handler.post(() -> {
                boolean stateChanged = socketState != WebSocketState.CONNECTED;
                socketState = WebSocketState.CONNECTED;
                if (stateChanged) {
                    webSocketConnectionListener.onWebSocketStateChanged(socketState);
                }
            });
        }

        @Override
        public void onMessage(String message) {
            Log.d(TAG, "onMessage [message length=" + message.length() + "]");
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(message);
            } catch (JSONException ignore) {
                // Text that is not a JSON object is dropped: it neither reaches the listener nor
                // moves the timestamp.
                return;
            }
            // optLong yields 0 when the field is missing or not a number, and that 0 is then sent
            // on the next connect.
            lastEventTimestamp = jsonObject.optLong("timestamp");
            handler.post( () -> {
                messageListener.onNewEvent(message);
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "onClose [code=" + code + ", reason=" + reason + ", remote=" + remote);
            // A client that a later connect replaced schedules no retry.
            if (shuttingDown || this != wsClient) {
                return;
            }
            if (errored) {
                return;
            }
            // With RECONNECT_TIMEOUT 4000 the listener sees ERROR now and CONNECTING at 2000 ms,
            // and a new connect starts at 4000 ms. That connect finds CONNECTING already set and
            // does not announce it again.
            handler.post(() -> {
                boolean stateChanged = socketState != WebSocketState.ERROR;
                socketState = WebSocketState.ERROR;
                if (stateChanged) {
                    webSocketConnectionListener.onWebSocketStateChanged(socketState);
                }
            });
            handler.postDelayed(() -> {
                boolean stateChanged = socketState != WebSocketState.CONNECTING;
                socketState = WebSocketState.CONNECTING;
                if (stateChanged) {
                    webSocketConnectionListener.onWebSocketStateChanged(socketState);
                }
            }, RECONNECT_TIMEOUT / 2);
            handler.postDelayed(() -> {
                // Reuses the user id and listener from the last connect call. A socket closed or
                // replaced since then is not reopened.
                if (!shuttingDown && this == wsClient) {
                    WebSocketController.this.connect(userId, webSocketConnectionListener);
                }
            }, RECONNECT_TIMEOUT);
        }

        @Override
        public void onError(Exception ex) {
            Log.e(TAG, "Connection error: " + ex.toString());
            if (errored) {
                return;
            }
            if (shuttingDown || this != wsClient) {
                return;
            }
            errored = true;
            // Same schedule as onClose: ERROR at once, CONNECTING at 2000 ms, reconnect at 4000
            // ms.
            handler.post(() -> {
                boolean stateChanged = socketState != WebSocketState.ERROR;
                socketState = WebSocketState.ERROR;
                if (stateChanged) {
                    webSocketConnectionListener.onWebSocketStateChanged(socketState);
                }
            });
            handler.postDelayed(() -> {
                boolean stateChanged = socketState != WebSocketState.CONNECTING;
                socketState = WebSocketState.CONNECTING;
                if (stateChanged) {
                    webSocketConnectionListener.onWebSocketStateChanged(socketState);
                }
            }, RECONNECT_TIMEOUT / 2);
            handler.postDelayed(() -> {
                if (!shuttingDown && this == wsClient) {
                    WebSocketController.this.connect(userId, webSocketConnectionListener);
                }
            }, RECONNECT_TIMEOUT);
        }
    }

    public interface WebSocketConnectionListener {
        void onWebSocketStateChanged(WebSocketState newState);
    }

    /**
     * Receives the raw text of each message that parsed as a JSON object, on the handler's thread.
     */
    public interface WebSocketMessageListener {
        void onNewEvent(String newEvent);
    }

    public WebSocketState getSocketState() {
        return socketState;
    }

    /**
     * NONE at start and after closeSocket; CONNECTING from connect or the half-timeout step;
     * CONNECTED after onOpen; ERROR after a close or error.
     */
    public enum WebSocketState { NONE, CONNECTED, CONNECTING, ERROR }
}

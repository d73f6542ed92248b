package ru.weldalix.chat.chatsdk.ui.videocall.js;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import ru.weldalix.chat.chatsdk.ui.videocall.VideoCallListener;

/**
 * The object that the video call page sees under the handler name ("deviceHandler"). The page sends
 * each message as JSON: deviceHandler.postMessage('{"type":"OFFER","sdp":"..."}').
 */
public class JSBridge {

    private final VideoCallListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public JSBridge(VideoCallListener listener) {
        this.listener = listener;
    }

    /**
     * Called by the page on the WebView's JavaScript thread; the message is handed on on the main
     * thread. A message of an unknown type is dropped.
     */
    @JavascriptInterface
    public void postMessage(String json) {
        JSMessageItem item = gson.fromJson(json, JSMessageItem.class);
        if (item != null && item.getType() != null) {
            mainHandler.post(() -> listener.processMessage(item));
        }
    }
}

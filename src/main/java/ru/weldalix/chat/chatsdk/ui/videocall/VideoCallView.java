/*
 * Hosts a video call page in a WebView and links it to native code: messages from the page reach
 * the VideoCallListener through a JavaScript interface, and native calls send answer, candidate,
 * camera, microphone and refresh messages back by evaluating script built by JSMessageImpl. init
 * runs from every constructor, while startVideoCall sets the listener, enables JavaScript,
 * installs the chrome client and bridge, and loads the page. Media permission requests are granted
 * only for the call page's own origin. The last camera state is only stored here, for callers to
 * read back.
 */
package ru.weldalix.chat.chatsdk.ui.videocall;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.videocall.js.JSBridge;
import ru.weldalix.chat.chatsdk.ui.videocall.js.JSMessageImpl;

public class VideoCallView extends LinearLayout {

    private WebView webView;
    private WebChromeClient webChromeClient;
    private JSBridge jsBridge;
    private JSMessage jsMessage;
    private Activity hostActivity;
    private VideoCallListener listener;
    /**
     * Parsed URL of the loaded call page; permission requests are compared with its scheme, host
     * and port.
     */
    private Uri pageUrl;

    /**
     * Name under which the bridge is exposed to the page's JavaScript, also given to
     * JSMessageImpl.
     */
    private final String JS_HANDLER_NAME = "deviceHandler";
    /**
     * Starts as on; only saveLastCameraState changes it, and this view never sends it to the page
     * itself.
     */
    private String cameraLastState = CameraState.On;

    public VideoCallView(Context context) {
        super(context);
        init();
    }

    public VideoCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VideoCallView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.nchat_video_call, this, true);
        webView = root.findViewById(R.id.nchat_video_call_webview);
        initWebChromeClient();
        initJSBridge();
        jsMessage = new JSMessageImpl(JS_HANDLER_NAME);
        // The context must be an Activity, or this cast throws ClassCastException; it is used to
        // post permission decisions to the UI thread.
        hostActivity = (Activity) getContext();
    }

    private void initWebChromeClient() {
        webChromeClient = new WebChromeClient() {

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Camera and microphone go only to the origin of the call page that startVideoCall loaded.
                Uri origin = request.getOrigin();
                // The port must match exactly, so an origin with an explicit port such as 443 does
                // not match a URL without one, where getPort returns -1.
                boolean callPage = pageUrl != null && origin != null
                        && pageUrl.getScheme().equalsIgnoreCase(origin.getScheme())
                        && pageUrl.getHost().equalsIgnoreCase(origin.getHost()) && pageUrl.getPort() == origin.getPort();
                // The grant or deny is posted to the activity's UI thread.
                hostActivity.runOnUiThread(() -> {
                    if (callPage) request.grant(request.getResources()); else request.deny();
                });
            }

        };

    }

    private void initJSBridge() {
        // The listener field is read when each message arrives, not when the bridge is built, so
        // it picks up the listener set in startVideoCall.
        jsBridge = new JSBridge(jsMessage -> listener.processMessage(jsMessage));
    }

    /**
     * Метод запуска видеозвонка
     *
     * @param videoCallListener обработчик JS сообщений.
     * @param url адрес для загрузки.
     */
    public void startVideoCall(VideoCallListener videoCallListener, String url) {
        listener = videoCallListener;
        pageUrl = Uri.parse(url);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets call audio and video start without a tap inside the page.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(webChromeClient);
        // Added before loadUrl so the interface is present when the page loads.
        webView.addJavascriptInterface(jsBridge, JS_HANDLER_NAME);
        webView.loadUrl(url);

        webView.setFocusable(true);
    }

    /**
     * Метод остановки видеозвонка
     */
    public void stopVideoCall() {
        // Clears history and cache, then loads a blank page, which unloads the call page while
        // keeping the WebView for a later startVideoCall.
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
    }

    /**
     * Передаёт на страницу видеозвонка сообщение answer
     *
     * @param message сообщение
     */
    public void sendAnswerMessage(String message) {
        // The script text comes from JSMessageImpl; no result callback is passed, so any value the
        // script returns is dropped.
        webView.evaluateJavascript(jsMessage.getAnswerMessage(message), null);
    }

    /**
     * Передаёт на страницу видеозвонка сообщение candidate
     *
     * @param message сообщение
     */
    public void sendCandidateMessage(String message) {
        webView.evaluateJavascript(jsMessage.getCandidateMessage(message), null);
    }

    /**
     * Метод для обновления изображения с камеры
     */
    public void refreshCamera() {
        webView.evaluateJavascript(jsMessage.getRefreshMessage(), null);
    }

    /**
     * Метод для включения/отключения камеры
     *
     * @param message сообщение об событии(on/off).
     */
    public void toggleCamera(String message) {
        webView.evaluateJavascript(jsMessage.getCameraMessage(message), null);
    }

    /**
     * Метод для включения/отключения микрофона
     *
     * @param message сообщение об событии(on/off).
     */
    public void toggleMicrophone(String message) {
        webView.evaluateJavascript(jsMessage.getMicrophoneMessage(message), null);
    }

    public String getCameraLastState() {
        return cameraLastState;
    }

    /**
     * Метод для сохранения состояния видео
     *
     * @param cameraLastState состояние видео.
     */
    public void saveLastCameraState(String cameraLastState) {
        this.cameraLastState = cameraLastState;
    }

    /**
     * Source-only string constants for the camera state, the default of cameraLastState being On.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraState {
        String On = "on";
        String Off = "off";

    }

}

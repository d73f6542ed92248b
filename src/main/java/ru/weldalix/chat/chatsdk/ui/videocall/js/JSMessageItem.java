package ru.weldalix.chat.chatsdk.ui.videocall.js;

/**
 * A message of the video call page, read from its JSON {"type": "...", "sdp": "..."}. sdp carries the
 * offer, the ICE candidate or the "on"/"off" state of the camera or microphone.
 */
public class JSMessageItem {

    private JSMessageType type;
    private String sdp;

    public JSMessageType getType() {
        return type;
    }

    public String getSdp() {
        return sdp;
    }

    public enum JSMessageType {
        OFFER,
        REJECT,
        HANGUP,
        HALF_SCREEN_MODE,
        FULL_SCREEN_MODE,
        CAMERA,
        MICROPHONE,
        CANDIDATE
    }
}

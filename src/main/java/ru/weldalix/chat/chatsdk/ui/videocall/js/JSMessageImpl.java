package ru.weldalix.chat.chatsdk.ui.videocall.js;

import org.json.JSONObject;

import ru.weldalix.chat.chatsdk.ui.videocall.JSMessage;

/**
 * Hands messages to the video call page as a DOM event named after the handler, e.g.
 * window.dispatchEvent(new CustomEvent("deviceHandler", {detail: {"type":"ANSWER","sdp":"..."}})).
 * The types are ANSWER, CANDIDATE, REFRESH, CAMERA and MICROPHONE (the last two with "on"/"off").
 */
public class JSMessageImpl implements JSMessage {

    private final String handlerName;

    public JSMessageImpl(String handlerName) {
        this.handlerName = handlerName;
    }

    @Override
    public String getAnswerMessage(String sdp) {
        return event("ANSWER", sdp);
    }

    @Override
    public String getCandidateMessage(String candidate) {
        return event("CANDIDATE", candidate);
    }

    @Override
    public String getRefreshMessage() {
        return event("REFRESH", null);
    }

    @Override
    public String getCameraMessage(String state) {
        return event("CAMERA", state);
    }

    @Override
    public String getMicrophoneMessage(String state) {
        return event("MICROPHONE", state);
    }

    private String event(String type, String sdp) {
        String detail = "{\"type\":" + JSONObject.quote(type)
                + (sdp == null ? "" : ",\"sdp\":" + JSONObject.quote(sdp)) + "}";
        return "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(handlerName)
                + ", {detail: " + detail + "}));";
    }
}

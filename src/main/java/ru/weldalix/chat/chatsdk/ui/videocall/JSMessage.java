package ru.weldalix.chat.chatsdk.ui.videocall;

/**
 * Builds the JavaScript that hands a message to the video call page.
 */
public interface JSMessage {
    String getAnswerMessage(String sdp);

    String getCandidateMessage(String candidate);

    String getRefreshMessage();

    String getCameraMessage(String state);

    String getMicrophoneMessage(String state);
}

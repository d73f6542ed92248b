package ru.weldalix.chat.chatsdk.ui.videocall;

import ru.weldalix.chat.chatsdk.ui.videocall.js.JSMessageItem;

/**
 * Receives the messages that the video call page sends, on the main thread.
 */
public interface VideoCallListener {
    void processMessage(JSMessageItem jsMessageItem);
}

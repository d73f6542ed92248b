package ru.weldalix.chat.chatsdk.chatapi.model.event;

public enum ChatDialogEventType {
    TEXT,
    SELECTION,
    SELECTION_ANSWER,
    ATTACH,
    VOICE_MESSAGE,
    SYSTEM,
    CHAT_SYSTEM,
    ASSIGN,
    ROUTING,
    AGENT_HANDLING,
    RESOLVE,
    RATE_REQUEST,
    RATE_RESPONSE,
    INPUT_REQUEST;

    /**
     * Whether the event is a message that a person or a bot wrote, not a service event.
     */
    public boolean isMessageEventType() {
        return this == TEXT || this == SELECTION || this == SELECTION_ANSWER || this == ATTACH
                || this == VOICE_MESSAGE;
    }
}

package ru.weldalix.chat.chatsdk.chatapi.model.event;

import java.util.Date;

/**
 * The client's placeholder for a visitor message until the server's event with the same guid
 * arrives.
 */
public class ChatFakeDialogEvent extends ChatDialogEvent {
    private final String guid;

    public ChatFakeDialogEvent(String guid, String text, Date creationTimestamp) {
        super(ChatDialogEventType.TEXT, ChatDialogEventDirection.FROM_VISITOR, creationTimestamp,
                new EventTextView(text, guid));
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public boolean isPendingMessage() {
        return true;
    }
}

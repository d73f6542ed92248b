/*
 * Event of the resolve kind with no payload, built with the HTML flag set; it adds no fields, so
 * it relies on the base equals and hashCode.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

public class ChatEventResolve extends ChatEvent {

    public ChatEventResolve(Date eventTimestamp, ChatDialogEventDirection direction, ChatReplyRequest reply) {
        super(eventTimestamp, direction, true, reply);
    }

    public ChatEventResolve(ChatEventResolve another) {
        super(another);
    }

    @Override
    public ChatEvent.EventType getType() {
        return ChatEvent.EventType.RESOLVE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Keeps the checked exception from the base signature yet never throws it, so callers must
        // still handle it.
        return new ChatEventResolve(this);
    }

}

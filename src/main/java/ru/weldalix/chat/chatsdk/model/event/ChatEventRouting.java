/*
 * Event carrying a text for the routing kind, always built with the HTML flag set. The copy
 * constructor backs clone, and equality and hashing extend the base versions with the text.
 */
package ru.weldalix.chat.chatsdk.model.event;

import android.text.TextUtils;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

public class ChatEventRouting extends ChatEvent {

    private String text;

    public ChatEventRouting(Date eventTimestamp, ChatDialogEventDirection direction,
                            String text, ChatReplyRequest reply) {
        // Fixes isHtml to true regardless of the caller.
        super(eventTimestamp, direction, true, reply);
        this.text = text;
    }

    public ChatEventRouting(ChatEventRouting another) {
        super(another);
        this.text = another.text;
    }

    @Override
    public ChatEvent.EventType getType() {
        return ChatEvent.EventType.ROUTING;
    }

    @Override
    public Object clone() {
        return new ChatEventRouting(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ChatEventRouting that = (ChatEventRouting) o;

        // Null texts on both sides compare equal, matching the 0 that hashCode adds for a null
        // text.
        return TextUtils.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getText() != null ? getText().hashCode() : 0);
        return result;
    }

    public String getText() {
        return text;
    }

}

/*
 * Event carrying a text for the agent-handling kind, always built with the HTML flag set. Copying,
 * cloning, equality and hashing extend the base versions with the text.
 */
package ru.weldalix.chat.chatsdk.model.event;

import android.text.TextUtils;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

public class ChatEventAgentHandling extends ChatEvent {

    private String text;

    public ChatEventAgentHandling(Date eventTimestamp, ChatDialogEventDirection direction, String text, ChatReplyRequest reply) {
        // Passes true for isHtml, so this event is always marked as HTML whatever the caller
        // supplies.
        super(eventTimestamp, direction, true, reply);
        this.text = text;
    }

    public ChatEventAgentHandling(ChatEventAgentHandling another) {
        super(another);
        // The text reference is shared with the source, alongside the base fields copied by the
        // base copy constructor.
        this.text = another.text;
    }

    @Override
    public ChatEvent.EventType getType() {
        return ChatEvent.EventType.AGENT_HANDLING;
    }

    @Override
    public Object clone() {
        return new ChatEventAgentHandling(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ChatEventAgentHandling that = (ChatEventAgentHandling) o;

        // TextUtils.equals treats two null texts as equal, matching hashCode's use of 0 for a null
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

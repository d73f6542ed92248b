/*
 * Text event whose content is plain or HTML as the caller chooses, plus a same-operator flag. The
 * short constructor leaves ids and delivery times at the base defaults, while the long one sets
 * them all. Cloning goes through the copy constructor, and equality and hashing add the text and
 * the flag to the base fields.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Plain text or HTML chat message. isSameOperatorAgain starts false until setSameOperatorAgain is
 * called; a copy takes it from its source.
 */
public class ChatMessage extends ChatEvent {

    private String text;
    private boolean isSameOperatorAgain = false;

    public ChatMessage(Date eventTimestamp,
                       ChatDialogEventDirection direction,
                       String text,
                       boolean isHtml,
                       ChatReplyRequest reply) {
        super(eventTimestamp, direction, isHtml, reply);
        this.text = text;
    }

    /**
     * The base constructor unboxes the boxed ids, so a null conversationId, id or showcaseId
     * throws NullPointerException.
     */
    public ChatMessage(Date eventTimestamp,
                       ChatDialogEventDirection direction,
                       String text,
                       boolean isHtml,
                       ChatReplyRequest reply,
                       Long conversationId,
                       Long id,
                       Date deliverTimestamp,
                       Date readTimestamp,
                       Long showcaseId,
                       String userGeneratedUid) {
        super(
                eventTimestamp,
                direction,
                isHtml,
                reply,
                conversationId,
                id,
                deliverTimestamp,
                readTimestamp,
                showcaseId,
                userGeneratedUid
        );
        this.text = text;
    }

    /**
     * Copies base fields, text and the same-operator flag.
     */
    public ChatMessage(ChatMessage another) {
        super(another);
        this.text = another.getText();
        this.isSameOperatorAgain = another.isSameOperatorAgain();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Declares the checked exception only to match the base signature; it never throws.
        return new ChatMessage(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // instanceof admits subclasses here, but the base equals has already rejected any object
        // of a different runtime class.
        if (!(o instanceof ChatMessage)) return false;
        if (!super.equals(o)) return false;

        ChatMessage message = (ChatMessage) o;

        // Compares the flag first, then the text, where two null texts count as equal.
        if (isSameOperatorAgain() != message.isSameOperatorAgain()) {
            return false;
        } else if (getText() != null ? !getText().equals(message.getText()) : message.getText() != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getText() != null ? getText().hashCode() : 0);
        // The flag adds 1 or 0 last, so two messages that differ only in this flag get hashes that
        // differ by exactly 1.
        result = 31 * result + (isSameOperatorAgain() ? 1 : 0);
        return result;
    }

    public String getText() {
        return text;
    }

    @Override
    public EventType getType() {
        return EventType.MESSAGE;
    }

    public boolean isSameOperatorAgain() {
        return isSameOperatorAgain;
    }

    public void setSameOperatorAgain(boolean sameOperatorAgain) {
        isSameOperatorAgain = sameOperatorAgain;
    }
}

/*
 * Event holding an integer rating, created without the HTML flag and without a reply. Equality and
 * hashing add the rating to the base fields.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

public class ChatEventRating extends ChatEvent {

    private int rating;

    public ChatEventRating(Date eventTimestamp, ChatDialogEventDirection direction, int rating) {
        super(eventTimestamp, direction, false, null);
        this.rating = rating;
    }

    /**
     * Private, so outside code can copy a rating event only through clone.
     */
    private ChatEventRating(ChatEventRating another) {
        super(another);
        this.rating = another.rating;
    }

    @Override
    public Object clone() {
        return new ChatEventRating(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ChatEventRating rate = (ChatEventRating) o;

        return rating == rate.rating;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The rating enters the hash unchanged; for example, a base hash of 1 and a rating of 5
        // give 31 * 1 + 5 = 36.
        result = 31 * result + rating;
        return result;
    }

    @Override
    public ChatEvent.EventType getType() {
        return ChatEvent.EventType.RATING;
    }

    public int getRating() {
        return rating;
    }

}

/*
 * Event that marks a date in the chat timeline, with no direction, no HTML flag and no reply. Its
 * own date field starts equal to the event timestamp and can be changed later, and equality and
 * hashing extend the base versions with that date.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

public class ChatDate extends ChatEvent {

    private Date dateStamp;

    public ChatDate(Date eventDate) {
        super(eventDate, ChatDialogEventDirection.NONE, false, null);
        this.dateStamp = eventDate;
    }

    public ChatDate(ChatDate another) {
        // Copies the base fields through the base copy constructor, then the date reference, which
        // stays shared with the source.
        super(another);
        this.setDateStamp(another.getDateStamp());
    }

    @Override
    public Object clone() {
        return new ChatDate(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // instanceof lets a subclass through here, but the base equals then demands the exact same
        // runtime class.
        if (!(o instanceof ChatDate)) return false;
        if (!super.equals(o)) return false;

        ChatDate date = (ChatDate) o;
        // Two null dates count as equal, consistent with hashCode adding 0 for a null date.
        if (getDateStamp() != null ? !getDateStamp().equals(date.getDateStamp()) : date.getDateStamp() != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getDateStamp() != null ? getDateStamp().hashCode() : 0);
        return result;
    }

    @Override
    public ChatEvent.EventType getType() {
        return ChatEvent.EventType.DATE;
    }

    public Date getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(Date dateStamp) {
        this.dateStamp = dateStamp;
    }
}

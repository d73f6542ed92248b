/*
 * A message that adds coordinates and a state to ChatMessage. The copy constructor, clone, equals
 * and hashCode all include latitude, longitude and state. A copy therefore equals its source, and
 * a message whose coordinates or state have changed no longer equals the old one.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Message with the visitor's location. A location being fetched and sent is FETCHING; one
 * confirmed by the server is SENT.
 */
public class ChatMessageWithLocationResponse extends ChatMessage {

    public enum State {
        FETCHING,
        SENT,
        LOADED
    }

    /**
     * Boxed and null until set; Objects.equals below handles the nulls.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Null until setState is called.
     */
    private State state;

    public ChatMessageWithLocationResponse(Date eventTimestamp,
                                           ChatDialogEventDirection direction,
                                           String text,
                                           boolean isHtml,
                                           ChatReplyRequest reply) {
        super(eventTimestamp, direction, text, isHtml, reply);
    }

    /**
     * Copies the three fields of this class on top of the base copy.
     */
    public ChatMessageWithLocationResponse(ChatMessageWithLocationResponse another) {
        super(another);
        this.latitude = another.latitude;
        this.longitude = another.longitude;
        this.state = another.state;
    }

    @Override
    public EventType getType() {
        return EventType.MESSAGE_LOCATION_RESPONSE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Declared to throw CloneNotSupportedException, but it builds a copy and never calls
        // Object.clone.
        return new ChatMessageWithLocationResponse(this);
    }

    @Override
    public boolean equals(Object o) {
        // The cast below depends on super.equals returning false for null and for objects that are
        // not of this class.
        if (!super.equals(o)) return false;
        ChatMessageWithLocationResponse that = (ChatMessageWithLocationResponse) o;
        // Objects.equals treats two null coordinates as equal; state is an enum, so == compares it
        // correctly.
        return Objects.equals(latitude, that.latitude) && Objects.equals(longitude, that.longitude)
                && state == that.state;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal messages get equal hash codes.
        return Objects.hash(super.hashCode(), latitude, longitude, state);
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}

/*
 * Record event created with the current time, visitor direction, a URI and a duration, and tagged
 * with a guid and a failure flag. Each new one takes the next lower value of the shared
 * FakeEventConstants.FAKE_ID counter as its id. It always reports itself as a pending message and
 * has no text.
 */
package ru.weldalix.chat.chatsdk.model.event;

import android.net.Uri;

import androidx.core.util.ObjectsCompat;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

public final class ChatFakeRecord extends ChatRecord implements FakeEvent {

    private final String guid;
    private boolean isFailed;

    public ChatFakeRecord(String guid, Uri uri, int durationMillis) {
        super(new Date(), ChatDialogEventDirection.FROM_VISITOR, uri, null, durationMillis, null);
        this.guid = guid;
        // Reads the shared counter, pre-decrements it for this id and writes it back, so each
        // construction moves it down by one; for example, a counter at -5 gives this record id -6
        // and leaves the counter at -6.
        long currentId = FakeEventConstants.FAKE_ID;
        this.setId(--currentId);
        FakeEventConstants.FAKE_ID = currentId;
    }

    public ChatFakeRecord(ChatFakeRecord another) {
        // The copy keeps the source's id, because this constructor never touches the counter.
        super(another);
        this.guid = another.getGuid();
        this.isFailed = another.isFailed();
    }

    @Override
    public Object clone() {
        return new ChatFakeRecord(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (o.getClass() != this.getClass()) return false;
        if (!super.equals(o)) return false;

        ChatFakeRecord that = (ChatFakeRecord) o;

        // ObjectsCompat.equals lets a null guid match only another null guid.
        return this.isFailed() == that.isFailed() && ObjectsCompat.equals(this.getGuid(), that.getGuid());
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + ObjectsCompat.hashCode(this.getGuid());
        // The failure flag is hashed as well as compared, so changing it after the record goes
        // into a hash-based collection changes its hash.
        result = 31 * result + (this.isFailed() ? 1 : 0);
        return result;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public boolean isFailed() {
        return isFailed;
    }

    @Override
    public void setFailed(boolean isFailed) {
        this.isFailed = isFailed;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public boolean isPendingMessage() {
        return true;
    }
}

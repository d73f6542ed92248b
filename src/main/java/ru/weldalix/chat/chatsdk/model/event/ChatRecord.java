/*
 * Holds a voice message as a ChatEvent of type RECORD: a local Uri for a recording made on the
 * device, a server ChatFile, its length in milliseconds, and the id of the fake record it
 * replaced. The copy constructor copies all four fields after the base copy, and clone is built on
 * it. equals and hashCode both cover the same four fields plus the base.
 */
package ru.weldalix.chat.chatsdk.model.event;

import android.net.Uri;

import androidx.core.util.ObjectsCompat;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;

/**
 * Voice message: a local source, the server file, or both. fakeRecordId keeps the id of the fake
 * record it replaced, so its player item is found again.
 */
public class ChatRecord extends ChatEvent {

    private Uri sourceUri;
    private ChatFile sourceFile;
    private int durationMillis;
    private Long fakeRecordId;

    public ChatRecord(Date eventTimestamp, ChatDialogEventDirection direction, Uri sourceUri,
                      ChatFile sourceFile, int durationMillis, ChatReplyRequest reply) {
        // fakeRecordId starts null here; a record that takes a fake record's place gets it through
        // setFakeRecordId.
        super(eventTimestamp, direction, false, reply);
        this.sourceUri = sourceUri;
        this.sourceFile = sourceFile;
        this.durationMillis = durationMillis;
    }

    public ChatRecord(ChatRecord another) {
        super(another);
        this.sourceUri = another.sourceUri;
        this.sourceFile = another.sourceFile;
        this.durationMillis = another.durationMillis;
        // The copy keeps fakeRecordId, so a clone can still be matched to the fake record's player
        // item.
        this.fakeRecordId = another.fakeRecordId;
    }

    @Override
    public EventType getType() {
        return EventType.RECORD;
    }

    @Override
    public Object clone() {
        return new ChatRecord(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        // Reached only after super.equals has accepted o.
        ChatRecord that = (ChatRecord) o;
        return durationMillis == that.durationMillis
                && ObjectsCompat.equals(sourceUri, that.sourceUri)
                && ObjectsCompat.equals(sourceFile, that.sourceFile)
                && ObjectsCompat.equals(fakeRecordId, that.fakeRecordId);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal records hash alike. Calling a
        // setter on a record stored in a hash set changes its hash.
        return ObjectsCompat.hash(super.hashCode(), sourceUri, sourceFile, durationMillis, fakeRecordId);
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public ChatFile getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(ChatFile sourceFile) {
        this.sourceFile = sourceFile;
    }

    public int getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(int durationMillis) {
        this.durationMillis = durationMillis;
    }

    public Long getFakeRecordId() {
        return fakeRecordId;
    }

    public void setFakeRecordId(Long fakeRecordId) {
        this.fakeRecordId = fakeRecordId;
    }
}

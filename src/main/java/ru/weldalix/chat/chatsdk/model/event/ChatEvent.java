/*
 * Base for every chat timeline event. It holds timestamps, direction, ids, account, read and
 * delivery flags, a reply and display flags, while each subclass names its kind through getType
 * and adds its own payload. Subclasses copy through the copy constructor and expose that copy as
 * clone, since the base clone always throws. equals and hashCode here cover the shared fields and
 * the type, and subclasses call them first before comparing their own fields.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;

public abstract class ChatEvent implements Cloneable {

    /**
     * Kind tag that each subclass returns from getType; equals compares it and hashCode mixes it
     * in.
     */
    public enum EventType {
        MESSAGE,
        MESSAGE_ATTACHMENT_FILE,
        MESSAGE_ATTACHMENT_IMAGE,
        MESSAGE_BUTTONS,
        MESSAGE_DETAILS,
        MESSAGE_TOOLTIP,
        MESSAGE_REQUEST_LOCATION,
        MESSAGE_LOCATION_RESPONSE,
        ROUTING,
        ASSIGN,
        RESOLVE,
        RATING,
        AGENT_HANDLING,
        SYSTEM,
        RECORD,
        DATE,
        OFFLINE_MODE
    }

    private Date eventTimestamp;
    private Date deliverTimestamp;
    private Date readTimestamp;
    private ChatDialogEventDirection direction;
    private ChatAccount account;
    /**
     * The primitive ids stay 0 under the short constructor until a setter assigns them.
     */
    private long conversationId;
    private boolean isHistory = false;
    /**
     * Both notice flags start false, are carried over by the copy constructor and take part in
     * equals and hashCode.
     */
    private boolean readSent = false;
    private boolean deliverSent = false;
    private boolean isHtml = false;
    private long showcaseId;
    private long id;
    private String userGeneratedUid;
    private ChatReplyRequest reply;

    /**
     * Starts true and is carried over by the copy constructor, but plays no part in equals or
     * hashCode.
     */
    private boolean isVisibleInHistory = true;

    public ChatEvent(Date eventTimestamp, ChatDialogEventDirection direction, boolean isHtml, ChatReplyRequest reply) {
        this.eventTimestamp = eventTimestamp;
        this.direction = direction;
        this.isHtml = isHtml;
        this.reply = reply;
    }

    /**
     * The boxed ids are unboxed into primitive fields, so a null conversationId, id or showcaseId
     * throws NullPointerException; account, isHistory and both notice flags keep their defaults.
     */
    public ChatEvent(Date eventTimestamp, ChatDialogEventDirection direction, boolean isHtml, ChatReplyRequest reply,
                     Long conversationId, Long id, Date deliverTimestamp, Date readTimestamp,
                     Long showcaseId, String userGeneratedUid) {
        this.direction = direction;
        this.eventTimestamp = eventTimestamp;
        this.showcaseId = showcaseId;
        this.conversationId = conversationId;
        this.id = id;
        this.deliverTimestamp = deliverTimestamp;
        this.readTimestamp = readTimestamp;
        this.userGeneratedUid = userGeneratedUid;
        this.isHtml = isHtml;
        this.reply = reply;
    }

    /**
     * The account becomes a new ChatAccount built from the source's, and a null account stays
     * null; the dates and the reply are assigned by reference, so they stay shared with the
     * source.
     */
    public ChatEvent(ChatEvent another) {
        this.direction = another.direction;
        this.eventTimestamp = another.eventTimestamp;
        if (another.account != null) {
            this.account = new ChatAccount(another.account);
        }
        this.showcaseId = another.showcaseId;
        this.conversationId = another.conversationId;
        this.id = another.id;
        this.isHistory = another.isHistory;
        this.deliverTimestamp = another.deliverTimestamp;
        this.readTimestamp = another.readTimestamp;
        this.readSent = another.readSent;
        this.deliverSent = another.deliverSent;
        this.userGeneratedUid = another.userGeneratedUid;
        this.isHtml = another.isHtml;
        this.reply = another.reply;
        this.isVisibleInHistory = another.isVisibleInHistory;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so a subclass must override clone; the subclasses here do so by calling
        // their copy constructors.
        throw new CloneNotSupportedException("Наследник должен реализовать клонирование явно");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Requires the exact same runtime class, so an event never equals an instance of a
        // subclass of its class.
        if (o.getClass() != this.getClass()) return false;

        ChatEvent that = (ChatEvent) o;
        // Compares type, ids, flags and direction first, then the nullable fields, where two nulls
        // count as equal; reply and isVisibleInHistory take no part.
        if (this.getType() != that.getType())  return false;
        if (this.getShowcaseId() != that.getShowcaseId()) return false;
        if (this.getConversationId() != that.getConversationId()) return false;
        if (this.getId() != that.getId()) return false;
        if (this.isHistory() != that.isHistory()) return false;
        if (this.isHtml() != that.isHtml()) return false;
        if (this.isReadSent() != that.isReadSent()) return false;
        if (this.isDeliverSent() != that.isDeliverSent()) return false;
        if (this.getDirection() != that.getDirection()) return false;
        if (this.getEventTimestamp() != null ? !this.getEventTimestamp().equals(that.getEventTimestamp()) : that.getEventTimestamp() != null)
            return false;
        if (this.getAccount() != null ? !this.getAccount().equals(that.getAccount()) : that.getAccount() != null)
            return false;
        if (this.getDeliverTimestamp() != null ? !this.getDeliverTimestamp().equals(that.getDeliverTimestamp()) : that.getDeliverTimestamp() != null)
            return false;
        if (this.getReadTimestamp() != null ? !this.getReadTimestamp().equals(that.getReadTimestamp()) : that.getReadTimestamp() != null)
            return false;

        return this.getUserGeneratedUid() != null ? this.getUserGeneratedUid().equals(that.getUserGeneratedUid()) : that.getUserGeneratedUid() == null;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (this.getDirection() != null ? this.getDirection().hashCode() : 0);
        // getType must not return null, or this line throws.
        result = 31 * result + (this.getType().hashCode());
        result = 31 * result + (this.getEventTimestamp() != null ? this.getEventTimestamp().hashCode() : 0);
        result = 31 * result + (this.getAccount() != null ? this.getAccount().hashCode() : 0);
        // Folds a long into an int by XOR of its high and low halves, the same mix as
        // Long.hashCode; for example, 0x100000001 gives 1 ^ 1 = 0.
        result = 31 * result + (int) (this.getShowcaseId() ^ (this.getShowcaseId() >>> 32));
        result = 31 * result + (int) (this.getConversationId() ^ (this.getConversationId() >>> 32));
        result = 31 * result + (int) (this.getId() ^ (this.getId() >>> 32));
        // isHtml is compared in equals but not hashed, which still gives equal events equal
        // hashes.
        result = 31 * result + (this.isHistory() ? 1 : 0);
        result = 31 * result + (this.getDeliverTimestamp() != null ? this.getDeliverTimestamp().hashCode() : 0);
        result = 31 * result + (this.getReadTimestamp() != null ? this.getReadTimestamp().hashCode() : 0);
        result = 31 * result + (this.isReadSent() ? 1 : 0);
        result = 31 * result + (this.isDeliverSent() ? 1 : 0);
        result = 31 * result + (this.getUserGeneratedUid() != null ? this.getUserGeneratedUid().hashCode() : 0);
        return result;
    }

    public abstract ChatEvent.EventType getType();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public boolean isHistory() {
        return isHistory;
    }

    public void setHistory(boolean history) {
        isHistory = history;
    }

    public long getShowcaseId() {
        return showcaseId;
    }

    public void setShowcaseId(long showcaseId) {
        this.showcaseId = showcaseId;
    }

    public void setAccount(ChatAccount account) {
        this.account = account;
    }

    public ChatDialogEventDirection getDirection() {
        return direction;
    }

    public ChatAccount getAccount() {
        return account;
    }

    public Date getEventTimestamp() {
        return eventTimestamp;
    }

    public Date getDeliverTimestamp() {
        return deliverTimestamp;
    }

    public void setDeliverTimestamp(Date deliverTimestamp) {
        this.deliverTimestamp = deliverTimestamp;
    }

    public boolean isReadSent() {
        return readSent;
    }

    public void setReadSent(boolean readSent) {
        this.readSent = readSent;
    }

    public boolean isDeliverSent() {
        return deliverSent;
    }

    /**
     * True only while neither a delivery time nor a read time is set; for example, an event with a
     * read time but no delivery time is not pending.
     */
    public boolean isPending() {
        return deliverTimestamp == null && readTimestamp == null;
    }

    public void setDeliverSent(boolean deliverSent) {
        this.deliverSent = deliverSent;
    }

    public Date getReadTimestamp() {
        return readTimestamp;
    }

    public void setReadTimestamp(Date readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    public String getUserGeneratedUid() {
        return userGeneratedUid;
    }

    public void setUserGeneratedUid(String userGeneratedUid) {
        this.userGeneratedUid = userGeneratedUid;
    }

    public void setReply(ChatReplyRequest reply) {
        this.reply = reply;
    }

    public ChatReplyRequest getReply() {
        return reply;
    }

    public boolean isHtml() {
        return isHtml;
    }

    public void setHtml(boolean html) {
        isHtml = html;
    }

    public void setVisibleInHistory(boolean visibleInHistory) {
        isVisibleInHistory = visibleInHistory;
    }

    /**
     * Base events are never pending messages; ChatFakeRecord overrides this to return true.
     */
    public boolean isPendingMessage() {return false;}

    public boolean isVisibleInHistory() { return isVisibleInHistory; }
}

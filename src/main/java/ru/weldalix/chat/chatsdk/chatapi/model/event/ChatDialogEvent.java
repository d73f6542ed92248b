/*
 * Holds one conversation event. The no-arg constructor leaves every field at its default for
 * deserialization to fill, and the protected constructor builds client-side events such as
 * ChatFakeDialogEvent. Nested EventTextView carries the text payload, and Button carries the
 * clickable options of a message. isPendingMessage is the hook that subclasses override to mark
 * unconfirmed placeholders. Setters exist only for the conversation id, the reply and the
 * transient client fields.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.event;

import android.net.Uri;

import java.util.Date;
import java.util.List;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;

/**
 * An event of a conversation as the server sends it. file, fileUri and the voice duration are set
 * on the client only.
 */
public class ChatDialogEvent {
    /**
     * Stays 0 for events built through the protected constructor, because that constructor never
     * sets it.
     */
    private long id;
    private ChatDialogEventType type;
    private ChatDialogEventDirection direction;
    private Date creationTimestamp;
    private Date readTimestamp;
    private Date deliverTimestamp;
    private long conversationId;
    private long showcaseId;
    /**
     * Boxed so that it can be null when the JSON has no account. Unboxing it into a long without a
     * null check throws.
     */
    private Long accountId;
    private EventTextView textView;
    private ChatKeyValueEntry attribute;
    private ChatLocation location;
    private ChatReplyRequest reply;
    /**
     * Transient fields are skipped by Java serialization and by Gson's default exclusion, so these
     * never come from the server JSON and must be set through their setters.
     */
    private transient ChatFile file;
    private transient Uri fileUri;
    private transient int voiceMessageDurationMillis;

    public ChatDialogEvent() {
    }

    /**
     * Sets only the type, direction, creation time and text. The id, conversationId and showcaseId
     * stay 0, and the read and deliver timestamps stay null.
     */
    protected ChatDialogEvent(ChatDialogEventType type, ChatDialogEventDirection direction,
            Date creationTimestamp, EventTextView textView) {
        this.type = type;
        this.direction = direction;
        this.creationTimestamp = creationTimestamp;
        this.textView = textView;
    }

    public long getId() {
        return id;
    }

    public ChatDialogEventType getType() {
        return type;
    }

    public ChatDialogEventDirection getDirection() {
        return direction;
    }

    public Date getCreationTimestamp() {
        return creationTimestamp;
    }

    public Date getReadTimestamp() {
        return readTimestamp;
    }

    public Date getDeliverTimestamp() {
        return deliverTimestamp;
    }

    public long getConversationId() {
        return conversationId;
    }

    /**
     * Lets a client-built event be given its conversation, which the protected constructor leaves
     * at 0.
     */
    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getShowcaseId() {
        return showcaseId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public EventTextView getTextView() {
        return textView;
    }

    public ChatKeyValueEntry getAttribute() {
        return attribute;
    }

    public ChatLocation getLocation() {
        return location;
    }

    public ChatReplyRequest getReply() {
        return reply;
    }

    public void setReply(ChatReplyRequest reply) {
        this.reply = reply;
    }

    public ChatFile getFile() {
        return file;
    }

    public void setFile(ChatFile file) {
        this.file = file;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public int getVoiceMessageDurationMillis() {
        return voiceMessageDurationMillis;
    }

    public void setVoiceMessageDurationMillis(int voiceMessageDurationMillis) {
        this.voiceMessageDurationMillis = voiceMessageDurationMillis;
    }

    /**
     * True only for the client's placeholder of a message not yet confirmed by the server.
     */
    public boolean isPendingMessage() {
        // Events from the server are never pending. ChatFakeDialogEvent overrides this method to
        // return true.
        return false;
    }

    /**
     * Text payload of an event. All fields come from JSON except in the package-private
     * constructor, which sets only the text and the uid.
     */
    public static class EventTextView {
        private String text;
        private boolean html;
        private String detailedText;
        private String tooltipText;
        private String userGeneratedUid;
        /**
         * Boxed so that the absence of an attachment reads as null rather than 0.
         */
        private Long attachId;
        /**
         * A primitive, so it reads as 0 when the JSON omits it.
         */
        private long duration;
        /**
         * Null, not an empty list, when the JSON has no buttons.
         */
        private List<Button> buttons;
        private boolean buttonsBlockText;

        public EventTextView() {
        }

        /**
         * Package-private, so only classes in this package, such as ChatFakeDialogEvent, can build
         * a text view this way. The placeholder's guid is stored as userGeneratedUid, which lets
         * it be matched against the server event carrying the same uid.
         */
        EventTextView(String text, String userGeneratedUid) {
            this.text = text;
            this.userGeneratedUid = userGeneratedUid;
        }

        public String getText() {
            return text;
        }

        public boolean isHtml() {
            return html;
        }

        public String getDetailedText() {
            return detailedText;
        }

        public String getTooltipText() {
            return tooltipText;
        }

        public String getUserGeneratedUid() {
            return userGeneratedUid;
        }

        public Long getAttachId() {
            return attachId;
        }

        public long getDuration() {
            return duration;
        }

        public List<Button> getButtons() {
            return buttons;
        }

        /**
         * Whether the visitor's input is blocked while this message is the last one.
         */
        public boolean getButtonsBlockText() {
            return buttonsBlockText;
        }
    }

    /**
     * A button of a SELECTION message: key goes back to the server on a click, value is the label.
     */
    public static class Button {
        /**
         * No constructor or setters are declared, so the three fields are filled only by
         * deserialization.
         */
        private String key;
        private String value;
        private String url;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getUrl() {
            return url;
        }
    }
}

/*
 * Mutable description of a file on the chat server, with a setter for every field. getURL builds
 * the download address from a Config and a conversation id. clone makes a field-by-field copy.
 * equals and hashCode compare all five fields.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.info;

import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.config.Config;

/**
 * A file stored on the chat server: an upload of the visitor or an operator's attachment.
 */
public class ChatFile implements Cloneable {
    private long id;
    private String filename;
    private long length;
    private String md5;
    private String mimeType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isImage() {
        // A null mimeType counts as not an image. The prefix check is case-sensitive, so
        // "IMAGE/PNG" returns false.
        return mimeType != null && mimeType.startsWith("image/");
    }

    /**
     * The download address, for example
     * http://localhost:8080/api/visitor/1/conversations/7/files/9.
     */
    public String getURL(Config config, long conversationId) {
        // apiHost is joined as-is with no separator, so it must not end with a slash, or the
        // result contains a double slash before "api".
        return config.getApiHost() + "/api/visitor/" + config.getShowcaseId() + "/conversations/"
                + conversationId + "/files/" + id;
    }

    @Override
    public ChatFile clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, but every field is a primitive or an immutable
        // String, so the copy is independent. Because the class implements Cloneable, the declared
        // exception is never thrown.
        return (ChatFile) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatFile)) {
            return false;
        }
        ChatFile chatFile = (ChatFile) o;
        // Compares all five fields, so two files with the same id but different md5 values are
        // unequal.
        return id == chatFile.id && length == chatFile.length
                && Objects.equals(filename, chatFile.filename) && Objects.equals(md5, chatFile.md5)
                && Objects.equals(mimeType, chatFile.mimeType);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. Since setters change them, changing a
        // ChatFile while it sits in a HashSet or serves as a map key makes it unreachable there.
        return Objects.hash(id, filename, length, md5, mimeType);
    }
}

/*
 * Describes one form field for the chat: a key and title fixed at construction, plus a mutable
 * type, value, required flag and hint, and public phone-mask and validation-text fields. Identity
 * rests only on key and type, so two attributes with the same key and type are equal whatever
 * their title, value or hint.
 */
package ru.weldalix.chat.chatsdk.model.attributes;

import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType;

public class ChatAttribute {

    /**
     * Must not be null, because equals and hashCode call methods on it directly.
     */
    protected String key;
    protected String title;
    protected Object valueObject;
    protected boolean isRequired = false;
    /**
     * Defaults to STRING and feeds hashCode like the key, so setting it to null makes hashCode
     * throw.
     */
    protected ChatAttributeType type = ChatAttributeType.STRING;
    protected String hint;
    public boolean isPhoneMaskNeeded = false;
    public String validationErrorText = null;

    public ChatAttribute(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public void setType(ChatAttributeType type) {
        this.type = type;
    }

    public void setValueObject(Object value) {
        this.valueObject = value;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    public ChatAttributeType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public Object getValueObject() {
        return valueObject;
    }

    public boolean isRequired() {
        return isRequired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatAttribute that = (ChatAttribute) o;

        if (!key.equals(that.key)) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Renders the title followed by the type in brackets; for example, title Phone with the
        // default type gives "Phone [STRING]".
        return title + " [" + type + "]";
    }
}

/*
 * Adds a list of allowed classifier values to an attribute, for fields whose value is picked from
 * a set, while equality still rests on key and type alone.
 */
package ru.weldalix.chat.chatsdk.model.attributes;

import java.util.Collections;
import java.util.List;

import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier;

public class ChatCollectionAttribute extends ChatAttribute {

    protected List<ChatAttributeClassifier> attributeAvailableValues;

    public ChatCollectionAttribute(String key, String title) {
        super(key, title);
    }

    public List<ChatAttributeClassifier> getAttributeAvailableValues() {
        // Never returns null: an unset list reads as the immutable empty list, and a set list
        // comes back as the same reference the setter stored.
        return attributeAvailableValues == null ? Collections.<ChatAttributeClassifier>emptyList() : attributeAvailableValues;
    }

    public void setAttributeAvailableValues(List<ChatAttributeClassifier> attributeAvailableValues) {
        this.attributeAvailableValues = attributeAvailableValues;
    }
}

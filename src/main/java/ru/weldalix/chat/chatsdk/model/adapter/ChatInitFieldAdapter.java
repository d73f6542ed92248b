/*
 * Converts initial form fields from the chat API into the SDK's attribute models, one per input
 * field and in the same order. The attribute's type decides the model class. Single-choice types
 * get a collection attribute, multi-choice types a multiselect attribute, and phone and email a
 * plain attribute with validation data. Any other type gets a plain attribute carrying the raw
 * value. The title prefers the showcase field, required comes only from the showcase field, and
 * the type always comes from the attribute.
 */
package ru.weldalix.chat.chatsdk.model.adapter;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField;
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier;
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType;
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeWrapper;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcaseField;
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute;
import ru.weldalix.chat.chatsdk.model.attributes.ChatCollectionAttribute;
import ru.weldalix.chat.chatsdk.model.attributes.ChatMultiselectAttribute;

public class ChatInitFieldAdapter {

    /**
     * Maps element by element without filtering, so the result has exactly one attribute per input
     * field.
     */
    public List<ChatAttribute> adapt(List<ChatInitField> attributes) {
        return Stream.of(attributes).map(this::adapt).collect(Collectors.toList());
    }

    private ChatAttribute adapt(ChatInitField chatInitField) {
        ChatShowcaseField chatShowcaseField = chatInitField.getField();
        ChatAttributeWrapper wrapper = chatInitField.getAttribute();
        ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttribute attribute = wrapper.getAttribute();
        String key = attribute.getKey();
        // The showcase field is optional, and its title wins only when non-empty. For example,
        // showcase title "" and attribute title "Name" give "Name".
        String title = chatShowcaseField == null ? null : chatShowcaseField.getTitle();
        if (title == null || title.isEmpty()) {
            title = attribute.getTitle();
        }
        ChatAttributeType type = attribute.getType();
        Object value = wrapper.getValueObject();

        ChatAttribute adaptedAttribute;
        switch (type) {
            case RATING:
            case SELECT:
            case STRING_SELECT:
                ChatCollectionAttribute adaptedCollectionAttribute = new ChatCollectionAttribute(key, title);
                adaptedCollectionAttribute.setAttributeAvailableValues(wrapper.getAttributeAvailableValues());
                // A selected single value arrives as a map, and only its "key" entry is kept, as a
                // string. Any other value shape leaves the value unset.
                if (value instanceof Map) {
                    adaptedCollectionAttribute.setValueObject((((Map) value).get("key")).toString());
                }
                adaptedAttribute = adaptedCollectionAttribute;
                break;
            case COLLECTION:
            case STRING_COLLECTION:
                ChatMultiselectAttribute adaptedMultiselectAttribute = new ChatMultiselectAttribute(key, title);
                adaptedMultiselectAttribute.setAttributeAvailableValues(wrapper.getAttributeAvailableValues());
                // Every available value is paired with false, so the selection list starts fully
                // unselected whatever value the field carries. The current choice is stored
                // separately as the value object below.
                List<Pair<ChatAttributeClassifier, Boolean>> selectedAttributes = new ArrayList<>();
                List<ChatAttributeClassifier> values = wrapper.getAttributeAvailableValues();

                        if (values != null) {
                            for (int i = 0; i < values.size(); i++) {
                                selectedAttributes.add(new Pair(values.get(i), false));
                            }
                        }

                        adaptedMultiselectAttribute.setSelectedAttributes(selectedAttributes);

                        // Only map elements of the value list count, each adding its "key" as a
                        // string: [{key: 7}, "x"] becomes ["7"]. A value that is not a list leaves
                        // the value object unset.
                        if (value instanceof List) {
                            List<Object> valuesList = (List<Object>) value;
                            List<String> selectedValues = new ArrayList<>();
                            Stream.of(valuesList)
                                    .filter(v -> v instanceof Map)
                                    .forEach(v -> selectedValues.add(((Map) v).get("key").toString()));

                            adaptedMultiselectAttribute.setValueObject(selectedValues);
                }
                adaptedAttribute = adaptedMultiselectAttribute;
                break;
            // Phone keeps both the mask flag and the error text, email keeps only the error text,
            // and other types get just the raw value.
            case PHONE:
                adaptedAttribute = new ChatAttribute(key, title);
                adaptedAttribute.setValueObject(wrapper.getValueObject());
                adaptedAttribute.isPhoneMaskNeeded = attribute.getUsePhoneMask();
                adaptedAttribute.validationErrorText = attribute.getValidationErrorText();
                break;
            case EMAIL:
                adaptedAttribute = new ChatAttribute(key, title);
                adaptedAttribute.setValueObject(wrapper.getValueObject());
                adaptedAttribute.validationErrorText = attribute.getValidationErrorText();
                break;
            default:
                adaptedAttribute = new ChatAttribute(key, title);
                adaptedAttribute.setValueObject(wrapper.getValueObject());
        }
        // Required only when a showcase field exists and marks itself required; a field without
        // one is optional.
        adaptedAttribute.setRequired(chatShowcaseField != null && chatShowcaseField.isRequired());
        adaptedAttribute.setType(type);
        return adaptedAttribute;
    }
}

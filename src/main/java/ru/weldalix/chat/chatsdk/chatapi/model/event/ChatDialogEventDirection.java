/*
 * Who an event goes between: from the visitor, to the visitor, or neither.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.event;

public enum ChatDialogEventDirection {
    FROM_VISITOR,
    TO_VISITOR,
    NONE
}

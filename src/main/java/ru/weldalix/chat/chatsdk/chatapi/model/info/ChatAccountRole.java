/*
 * Roles that a ChatAccount can hold in its role field.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.info;

public enum ChatAccountRole {
    OPERATOR,
    EXPERT,
    SUPER_EXPERT
}

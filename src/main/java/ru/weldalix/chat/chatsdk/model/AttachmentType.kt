/*
 * Three attachment kinds; NoPermissions stores one of them as its payload.
 */
package ru.weldalix.chat.chatsdk.model

internal enum class AttachmentType {
    PHOTO,
    VIDEO,
    FILE
}

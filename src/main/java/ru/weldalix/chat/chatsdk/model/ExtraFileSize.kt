/*
 * Attachment failure case carrying the maximum allowed file size as a Long.
 */
package ru.weldalix.chat.chatsdk.model

internal data class ExtraFileSize(
    val maxFileSize: Long
) : AttachmentRequestFailed()

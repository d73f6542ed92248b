package ru.weldalix.chat.chatsdk.model

/**
 * Attachment request failed for a reason not told apart.
 */
internal object UnknownError : AttachmentRequestFailed()

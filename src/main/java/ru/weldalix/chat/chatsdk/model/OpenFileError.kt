package ru.weldalix.chat.chatsdk.model

/**
 * The chosen file could not be read.
 */
internal object OpenFileError : AttachmentRequestFailed()

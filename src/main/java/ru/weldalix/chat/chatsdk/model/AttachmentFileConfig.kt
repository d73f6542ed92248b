package ru.weldalix.chat.chatsdk.model

/**
 * Settings for attachment files. All four fields are required and have no defaults.
 */
internal data class AttachmentFileConfig(
    val imageDirectoryName: String,
    val maskFileName: String,
    val fileSubFix: String,
    val internalDir: String
)

/*
 * Four string settings: directory, file name mask, suffix and root directory type.
 */
package ru.weldalix.chat.chatsdk.model

internal data class AttachmentFileConfig(
    val directoryName: String,
    val maskFileName: String,
    val suffix: String,
    val rootDirectoryType: String
)

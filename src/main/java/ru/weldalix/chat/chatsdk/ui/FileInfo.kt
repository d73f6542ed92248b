package ru.weldalix.chat.chatsdk.ui

import android.net.Uri

/**
 * A local file picked or recorded for upload. size is in bytes; name and mimeType may be unknown.
 */
data class FileInfo(
    val uri: Uri,
    val name: String?,
    val size: Long,
    val mimeType: String?,
)

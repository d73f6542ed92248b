/*
 * Picker result carrying the returned content Uri, which may be null.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import android.net.Uri

internal data class GetContentOk(
    val content: Uri?
) : GetContentResult

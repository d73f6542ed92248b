/*
 * Loads the image at a URL as a file, which may be null, or reports the exception.
 */
package ru.weldalix.chat.chatsdk.datasources

import java.io.File

internal interface IImageViewerDataSource {
    fun getImage(url: String, onSuccess: (file: File?) -> Unit, onError: (e: Exception) -> Unit)
}

/*
 * Gets the image at a URL as a Uri for the viewer, or reports an error.
 */
package ru.weldalix.chat.chatsdk.interactors

import android.net.Uri

internal interface IImageViewerInteractor {
    fun getImage(url: String, onSuccess: (imageUri: Uri) -> Unit, onError: (error: Exception) -> Unit)
}

/*
 * Two failure kinds the image viewer reports: download and share.
 */
package ru.weldalix.chat.chatsdk.viewmodels

internal sealed class ImageViewerError {
    object DownloadImageError : ImageViewerError()
    object ShareImageError : ImageViewerError()
}

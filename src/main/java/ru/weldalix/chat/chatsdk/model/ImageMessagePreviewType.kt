/*
 * Two ways an image message preview can be shown: cropped or full.
 */
package ru.weldalix.chat.chatsdk.model

internal enum class ImageMessagePreviewType {
    CROP,
    FULL
}

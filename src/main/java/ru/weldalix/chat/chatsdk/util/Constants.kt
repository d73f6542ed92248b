/*
 * Shared string keys for intent extras and shared preferences, file suffixes for photo and video
 * attachments, and the file provider authority.
 */
package ru.weldalix.chat.chatsdk.util

internal object Constants {
    const val CONFIG_EXTRA = "CONFIG_EXTRA"
    const val AUTH_DATA_EXTRA = "AUTH_DATA_EXTRA"
    const val NCC_CHAT_SHARED_PREFS_NAME = "NCC_CHAT_SHARED_PREFS"
    const val APP_PUSH_ID = "APP_PUSH_ID"
    const val APP_TOKEN_EXTRA = "APP_TOKEN_EXTRA"
    const val ATTACHMENT_PHOTO_FILE_SUFFIX = ".jpg"
    const val ATTACHMENT_VIDEO_FILE_SUFFIX = ".mp4"
    const val IS_NEW_CONFIG = "IS_NEW_CONFIG"
    const val DATE_DIVIDER_IN_DEBUG_MODE = "DATE_DIVIDER_IN_DEBUG_MODE"
    const val FILE_PROVIDER_AUTHORITY = "ru.weldalix.chatsdk.provider"
}

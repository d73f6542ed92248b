package ru.weldalix.chat.chatsdk.controller

/**
 * Part of the conversation screen that has to be synced after a controller change.
 */
enum class UIChangeType {
    BUTTONS,
    STATE,
    ERROR,
    OFFLINE_MODE,
    DIALOG,
    ALL
}

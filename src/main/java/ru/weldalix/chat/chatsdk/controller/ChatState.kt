package ru.weldalix.chat.chatsdk.controller

/**
 * Screen state of a chat session: which child screen the chat shows.
 */
enum class ChatState {
    NONE,
    PRECHAT,
    DIALOG,
    OFFLINE,
    ERROR
}

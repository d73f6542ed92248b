package ru.weldalix.chat.chatsdk.ui.common

/**
 * Whether the showcase takes chats. ActiveSessionBlocked keeps a running session usable; Blocked
 * closes the chat with the showcase's message, or a default one when it is null.
 */
sealed class ShowcaseBlockedType {

    object None : ShowcaseBlockedType()

    object ActiveSessionBlocked : ShowcaseBlockedType()

    data class Blocked(val blockedMessage: String?) : ShowcaseBlockedType()
}

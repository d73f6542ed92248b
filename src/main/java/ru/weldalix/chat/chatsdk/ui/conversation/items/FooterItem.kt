package ru.weldalix.chat.chatsdk.ui.conversation.items

/**
 * Row after the events with the inline welcome message.
 */
data class FooterItem(
    var isShowWelcomeMessage: Boolean = false,
    var welcomeMessage: String? = null,
)

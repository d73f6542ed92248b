package ru.weldalix.chat.chatsdk.ui.conversation.items

/**
 * First row of the list; it shows a loading indicator while older history can be loaded.
 */
data class HeaderItem(var isHistoryAvailable: Boolean = false)

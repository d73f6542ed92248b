package ru.weldalix.chat.chatsdk.ui.conversation

/**
 * Called when the visitor taps "share location" under an operator's location request.
 */
fun interface LocationShareClickListener {
    fun onLocationShareClicked()
}

/*
 * Callback given each new ChatState; as a fun interface it can be a Kotlin lambda.
 */
package ru.weldalix.chat.chatsdk.controller

fun interface ChatStateChangeListener {
    fun onStateChanged(state: ChatState)
}

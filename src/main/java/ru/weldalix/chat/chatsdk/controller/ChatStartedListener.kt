/*
 * Callback run when a chat session has started; as a fun interface it can be a Kotlin lambda.
 */
package ru.weldalix.chat.chatsdk.controller

fun interface ChatStartedListener {
    fun onChatStarted()
}

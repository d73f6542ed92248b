package ru.weldalix.chat.chatsdk.model.errors

/**
 * An error shown to the user; message is the text to show.
 */
abstract class ChatError(open val message: String?)

package ru.weldalix.chat.chatsdk.ui.conversation.items

import ru.weldalix.chat.chatsdk.model.errors.ChatError

/**
 * Last row of the list with the current error; shown while there is one.
 */
data class ErrorItem(private var error: ChatError? = null) {

    val errorMessage: ChatError? get() = error

    val isShowErrorMessage: Boolean get() = error != null

    fun setErrorMessage(errorMessage: ChatError?) {
        error = errorMessage
    }
}

package ru.weldalix.chat.chatsdk.ui.conversation.items

/**
 * Row with the operators-offline notice; shown when the message is not empty.
 */
data class OfflineModeItem(var offlineModeMessage: String? = null) {

    val isShowOfflineModeMessage: Boolean get() = !offlineModeMessage.isNullOrEmpty()
}

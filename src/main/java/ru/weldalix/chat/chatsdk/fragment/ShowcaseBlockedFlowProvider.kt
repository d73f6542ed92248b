/*
 * Exposes the controller's showcase-blocked flow as a parameterless function, so callers get it
 * without holding the ChatController; each call only delegates.
 */
package ru.weldalix.chat.chatsdk.fragment

import kotlinx.coroutines.flow.Flow
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType

/**
 * Провайдер потока обновлений состояния блокировки витрины.
 */
internal class ShowcaseBlockedFlowProvider(
    private val chatController: ChatController
) : () -> Flow<ShowcaseBlockedType> {

    override fun invoke(): Flow<ShowcaseBlockedType> = chatController.observeShowcaseBlocked()
}

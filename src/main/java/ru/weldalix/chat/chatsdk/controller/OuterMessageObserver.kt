package ru.weldalix.chat.chatsdk.controller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Hands the messages that the host app queues, as (text, guid) pairs, to the chat on the main
 * thread. A new setup replaces the previous one, and the message the flow replays to it is not
 * handed on a second time.
 */
class OuterMessageObserver {

    private var job: Job? = null
    private var lastMessage: Pair<String, String>? = null

    fun setupObserveOuterMessage(
        flow: SharedFlow<Pair<String, String>>,
        onMessage: (Pair<String, String>) -> Unit
    ) {
        job?.cancel()
        job = flow.onEach {
            if (it !== lastMessage) {
                lastMessage = it
                onMessage(it)
            }
        }.launchIn(CoroutineScope(Dispatchers.Main))
    }
}

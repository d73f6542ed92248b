/*
 * Buffers outgoing string pairs until sending is enabled, then passes them to the sendMessage
 * callback. sendAllOuterMessages turns sending on and drains the queue in first-in, first-out
 * order. After that, addOuterMessageInQueue sends each message at once.
 */
package ru.weldalix.chat.chatsdk.datasources

import java.util.LinkedList
import java.util.Queue

internal class OuterMessagesHandler(
    private val sendMessage: (Pair<String, String>) -> Unit
) {

    private var canBeSentNow: Boolean = false

    fun setMessageCanBeSentNow(canBeSentNow: Boolean) {
        this.canBeSentNow = canBeSentNow
    }

    fun sendAllOuterMessages() {
        synchronized(outerMessagesQueue) {
            canBeSentNow = true
            var message = outerMessagesQueue.poll()
            while (message != null) {
                sendMessage(message)
                message = outerMessagesQueue.poll()
            }
        }
    }

    fun addOuterMessageInQueue(message: Pair<String, String>) {
        synchronized(outerMessagesQueue) {
            // Both methods hold the queue lock, so a message added during a drain waits and cannot
            // overtake messages already queued.
            if (canBeSentNow)
                sendMessage(message)
            else
                outerMessagesQueue.add(message)
        }
    }

    private val outerMessagesQueue: Queue<Pair<String, String>> = LinkedList()
}

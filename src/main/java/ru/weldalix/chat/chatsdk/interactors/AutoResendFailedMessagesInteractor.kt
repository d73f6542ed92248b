/*
 * Keeps a queue of failed messages and resends them in the background, with a five-minute timeout
 * per message. Each queued message is paired with a job that reports it failed and drops it after
 * that time. A loop started by startAutoResend waits a minute between rounds and resends from the
 * head of the queue. Successes remove messages; failures count toward RESEND_MAX_COUNT; an empty
 * queue ends the loop and triggers checkNewEventsAfterResend. Guids passed to
 * deleteFailedMessageFromResendQueue are never queued again until setAllResendMessagesFailed
 * clears both queues.
 */
package ru.weldalix.chat.chatsdk.interactors

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weldalix.chat.chatsdk.model.event.FakeEvent

/**
 * The queue only moves forward through the callbacks given to resendMessageSilent. If neither
 * callback runs, the head stays queued until its timeout job fails it.
 */
internal class AutoResendFailedMessagesInteractor constructor(
    private val resendMessageSilent: (FakeEvent, success: () -> Unit, failed: () -> Unit) -> Unit?,
    private val checkNewEventsAfterResend: () -> Unit
) {
    companion object {
        /**
         * 60 * 1000 ms, so one minute before the first round and between rounds.
         */
        private const val RESEND_DELAY = 60 * 1000L
        private const val RESEND_MAX_COUNT = 5
    }

    /**
     * Список сообщений на автоматическую переотправку
     */
    private val needToResendMessagesList =
        ConcurrentLinkedQueue<Pair<FakeEvent, Job>>()

    /**
     * Лист id удаленных сообщений
     */
    private val deletedSendingMessagesIdsList = ConcurrentLinkedQueue<String>()

    /**
     * Holds the one active resend loop; startAutoResend cancels the previous loop before storing
     * the new one.
     */
    private var autoResendMessagesJob: Job? = null

    /**
     * Ignores guids that were deleted earlier or are already queued, so each guid has at most one
     * timeout job.
     */
    fun addFailedMessage(message: FakeEvent, onMessageSendFailed: (String) -> Unit) {
        if (!deletedSendingMessagesIdsList.contains(message.guid)) {
            if (!resendMessagesContains(message)) {
                // This is checked before adding, so the resend loop starts when a message enters
                // an empty queue or the loop has given up. Later messages join the running loop.
                val empty = needToResendMessagesList.isEmpty()

                needToResendMessagesList.add(
                    Pair(
                        message,
                        CoroutineScope(Dispatchers.Default).launch {
                            delay(5 * 60 * 1000L) //через 5 минут без переотправки делаем статус сообщения FAILED
                            onMessageSendFailed(message.guid)
                            // The removal cancels this same job, which has no work left, and drops
                            // the pair so the loop no longer resends the message.
                            removeFailedMessageFromResendQueue(message)
                        }
                    )
                )

                // A null job gives isActive != true, so the first failure always starts the loop.
                if (empty || autoResendMessagesJob?.isActive != true) {
                    startAutoResend()
                }
            }
        }
    }

    /**
     * Запуск автоматической переотправки сообщений с интервалом [RESEND_DELAY] и максимумом в [RESEND_MAX_COUNT] попыток
     */
    private fun startAutoResend() {
        // These counters are local to each launch, so every restart gets a fresh set of
        // RESEND_MAX_COUNT failed tries.
        var resendTryCount = 0
        var needToResendTry = true
        autoResendMessagesJob?.cancel()
        autoResendMessagesJob = CoroutineScope(Dispatchers.Default).launch {
            // The first resend attempt happens only after one full RESEND_DELAY.
            delay(RESEND_DELAY)
            while (needToResendTry) {
                resendNextMessageInList(
                    success = { successResendMessage ->
                        removeFailedMessageFromResendQueue(successResendMessage)
                    }, failed = {
                        resendTryCount++
                        if (resendTryCount >= RESEND_MAX_COUNT) {
                            needToResendTry = false
                        }
                    }, {
                        // This third lambda is onEmptyResendList. With nothing left to resend, the
                        // loop ends and new events are requested.
                        needToResendTry = false
                        checkNewEventsAfterResend()
                    }
                )
                // The delay is skipped once a callback has cleared the flag, so the loop exits at
                // once.
                if (needToResendTry) {
                    delay(RESEND_DELAY)
                }
            }
        }
    }

    /**
     * Skips the waiting period. It cancels the loop and resends the queue right away. On the first
     * failure it restarts the timed loop with a fresh try count. If everything succeeds, no loop
     * is restarted and onEmptyResendList is called.
     */
    fun tryResendAllFailedMessagesNow(onEmptyResendList: (() -> Unit)?) {
        autoResendMessagesJob?.cancel()
        resendNextMessageInList(
            success = { successResendMessage ->
                removeFailedMessageFromResendQueue(successResendMessage)
            }, failed = {
                startAutoResend()
            },
            onEmptyResendList = {
                onEmptyResendList?.invoke()
            }
        )
    }

    /**
     * Рекурсивная функция, которая переотправляет каждое сообщение из [needToResendMessagesList], если получили ошибку при отправке, то прекращаем переотправку
     */
    private fun resendNextMessageInList(
        success: ((FakeEvent) -> Unit?)?,
        failed: () -> Unit?,
        onEmptyResendList: (() -> Unit?)?
    ) {
        // Always resends the head, and the caller's success callback must remove it so the
        // recursive call reaches the next message. Example: with [A, B], A succeeds and is
        // removed, then B succeeds and is removed, then the empty queue calls onEmptyResendList. A
        // failure does not recurse, which ends the chain.
        if (needToResendMessagesList.isEmpty().not()) {
            val firstMessage = needToResendMessagesList.first().first
            resendMessageSilent(
                firstMessage,
                {
                    success?.invoke(firstMessage)
                    resendNextMessageInList(success, failed, onEmptyResendList)
                },
                {
                    failed.invoke()
                }
            )
        } else {
            onEmptyResendList?.invoke()
        }
    }

    private fun resendMessagesContains(message: FakeEvent): Boolean {
        for (messagePair in needToResendMessagesList) {
            if (messagePair.first.guid == message.guid) {
                return true
            }
        }
        return false
    }

    /**
     * Unlike removeFailedMessageFromResendQueue, this also records the guid so addFailedMessage
     * rejects it from now on.
     */
    fun deleteFailedMessageFromResendQueue(message: FakeEvent) {
        removeFailedMessageFromResendQueue(message)
        deletedSendingMessagesIdsList.add(message.guid)
    }

    /**
     * Cancels the matching timeout job so onMessageSendFailed is never reported for it, then
     * removes the first pair with that guid.
     */
    fun removeFailedMessageFromResendQueue(message: FakeEvent) {
        for (messagePair in needToResendMessagesList) {
            if (messagePair.first.guid == message.guid) {
                messagePair.second.cancel()
                needToResendMessagesList.remove(messagePair)
                break
            }
        }
    }

    /**
     * Reports every queued guid as failed, cancelling its timeout so it is not reported twice.
     * Clearing the deleted guids lets those messages be queued again.
     */
    fun setAllResendMessagesFailed(onMessageFailed: (String) -> Unit) {
        autoResendMessagesJob?.cancel()
        for (message in needToResendMessagesList) {
            message.second.cancel()
            onMessageFailed(message.first.guid)
        }
        needToResendMessagesList.clear()
        deletedSendingMessagesIdsList.clear()
    }

    fun containsMessagesForResend(): Boolean {
        return needToResendMessagesList.isNotEmpty()
    }
}

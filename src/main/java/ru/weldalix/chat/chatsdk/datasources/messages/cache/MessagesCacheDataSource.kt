/*
 * Keeps an in-memory map from event id to ChatEvent so that quoted messages can be looked up, and
 * pages through the dialog history to fill it when a lookup misses. Events enter the map through
 * saveMessage or through loadHistory. loadHistory converts each dialog event with process and
 * reports through the callbacks registered by onHistoryLoaded and onRequestError. historyPage and
 * isLoadingHistory are state shared across calls: at most one request runs at a time, and the page
 * advances only after a successful non-null response. The callbacks fire only if they were
 * registered before the response arrives.
 */
package ru.weldalix.chat.chatsdk.datasources.messages.cache

import android.util.Log
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventType
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithDetails
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithImage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithTooltip

/**
 * Data source "messages" with a memory cache. Loads the next page of the message history
 * when a quoted message is not found in the cache: through [loadNextHistoryPage] when the chat
 * controller hands over its own loader, so each page is loaded once and into the list.
 */
internal class MessagesCacheDataSource(private val loadNextHistoryPage: Runnable? = null): IMessagesCacheDataSource {

    companion object {
        private val TAG = MessagesCacheDataSource::class.java.canonicalName
        // Message history loading time interval
        const val REPLY_LOAD_TIMER = 30000L
    }

    /**
     * Keyed by event id, so saving an event whose id is already present replaces the earlier
     * entry.
     */
    val map = mutableMapOf<Long, ChatEvent>()
    /**
     * Index of the next history page to request. It starts at 0 and is advanced only in the
     * success callback.
     */
    private var historyPage: Long = 0
    /**
     * Cleared on every outcome (success, null data, failure callback, thrown exception), so a
     * failed request never blocks later ones.
     */
    private var isLoadingHistory = false
    private var onSuccess: ((page: Long, data: ChatDialogEventsResponse) -> Unit)? = null
    private var onFailure: ((response: ChatApi.ErrorResponse?, throwable: Throwable?) -> Unit)? = null

    fun onHistoryLoaded(onSuccess: (page: Long, data: ChatDialogEventsResponse) -> Unit) {
        this.onSuccess = onSuccess
    }

    fun onRequestError(onFailure: (response: ChatApi.ErrorResponse?, throwable: Throwable?) -> Unit) {
        this.onFailure = onFailure
    }

    /**
     * Gets "quoted" message from cache
     * @return [ChatEvent]? if success, otherwise [null]
     */
    override fun getReplyMessageFromId(replyId: Long?, accessibleInHistory: Boolean): ChatEvent? {
        // A null replyId or a message that is not accessible yields null without any lookup, and a
        // cache miss here never starts loading, unlike loadOnTick.
        return if (accessibleInHistory && replyId !== null) {
            map[replyId]
        } else null
    }

    /**
     * Saves messages from the history to the cache
     */
    fun saveMessage(newHistoryEvents: List<ChatEvent>) {
        newHistoryEvents.forEach { message ->
            map[message.id] = message
        }
    }

    /**
     * Requests the next page of the dialog history
     */
    private fun loadHistory(showcaseId: Long, chatApi: ChatApi) {
        // A call made while a request is outstanding is dropped, so the same page is not requested
        // twice in parallel.
        if (isLoadingHistory) {
            return
        }
        // The page is captured before the request, so the callback reports and advances from the
        // page actually asked for: a request for page 3 calls onSuccess(3, …) and then sets
        // historyPage to 4.
        val page = historyPage
        isLoadingHistory = true
        try {
            chatApi.getHistoryDialogEvents(showcaseId, page, { data ->
                isLoadingHistory = false
                // Null data leaves historyPage unchanged, so the next call asks for the same page
                // again.
                if (data === null) {
                    return@getHistoryDialogEvents
                }

                // Events that process turns into null are skipped and never reach the map.
                data.events.events.forEach { event ->
                    process(event, data.events.attachmentsMap)?.let { map[event.id] = it }
                }

                onSuccess?.invoke(page, data.events)
                historyPage = page+1
            }, { response, throwable ->
                isLoadingHistory = false
                Log.w(TAG, "Error on get history dialog events: response = ${response}, throwable = ${throwable?.localizedMessage}")
                onFailure?.invoke(response, throwable)
            })
        } catch (exc: Exception) {
            // This catches an exception thrown synchronously by getHistoryDialogEvents, which is
            // reported as an ErrorResponse carrying the message and a null throwable.
            isLoadingHistory = false
            Log.w(TAG, "Exception on get history dialog events: exception = ${exc.localizedMessage}")
            onFailure?.invoke(ChatApi.ErrorResponse(exc.localizedMessage), null)
        }
    }

    /**
     * Converts a dialog event received from the chat into a [ChatEvent]
     */
    private fun process(chatEvent: ChatDialogEvent, attachmentsMap: Map<Long, ChatFile>): ChatEvent? {
        // An event without a textView produces no ChatEvent at all.
        val textView = chatEvent.textView ?: return null
        val messageText = textView.text
        return when (chatEvent.type) {
            ChatDialogEventType.ATTACH -> {
                // If attachId is not in attachmentsMap, attachment is null and the event falls
                // through to ChatMessageWithAttachment with a null attachment.
                val attachment = attachmentsMap[textView.attachId]
                if (attachment?.isImage == true) {
                    ChatMessageWithImage(
                        chatEvent.creationTimestamp,
                        chatEvent.direction,
                        messageText,
                        attachment,
                        isHtml = textView.isHtml,
                        reply = chatEvent.reply
                    )
                } else {
                    ChatMessageWithAttachment(
                        chatEvent.creationTimestamp,
                        chatEvent.direction,
                        messageText,
                        attachment,
                        isHtml = textView.isHtml,
                        reply = chatEvent.reply
                    )
                }
            }
            ChatDialogEventType.TEXT -> {
                // Details take precedence, so an event with both detailed and tooltip text becomes
                // ChatMessageWithDetails and its tooltip is dropped.
                if (!textView.detailedText.isNullOrEmpty()) {
                    ChatMessageWithDetails(
                        chatEvent.creationTimestamp,
                        chatEvent.direction,
                        messageText,
                        isHtml = textView.isHtml,
                        reply = chatEvent.reply
                    ).apply {
                        details = textView.detailedText
                    }
                } else if (!textView.tooltipText.isNullOrEmpty()) {
                    ChatMessageWithTooltip(
                        chatEvent.creationTimestamp,
                        chatEvent.direction,
                        messageText,
                        isHtml = textView.isHtml,
                        reply = chatEvent.reply
                    ).apply {
                        tooltipText = textView.tooltipText
                    }
                } else {
                    ChatMessage(
                        chatEvent.creationTimestamp,
                        chatEvent.direction,
                        messageText,
                        textView.isHtml,
                        chatEvent.reply
                    )
                }
            }
            else -> {
                // Any type other than ATTACH or TEXT is logged and left out of the cache.
                Log.w(TAG, "Unsupported: ${chatEvent.type}")
                null
            }
        }
    }

    /**
     * Looks for the quoted message in the cache and loads it if it is not found.
     * @return [ChatEvent]? if the message is in the cache, otherwise [null]
     */
    fun loadOnTick(replyId: Long?, showcaseId: Long, chatApi: ChatApi): ChatEvent? {
        when {
            // A null replyId falls into the else branch and still triggers a history load.
            replyId !== null && map.containsKey(replyId) -> {
                return map[replyId]
            }
            else -> {
                // When loadNextHistoryPage is set, run() returns Unit, so the elvis right side is
                // skipped. When it is null, the left side is null and this class loads the page
                // itself.
                loadNextHistoryPage?.run() ?: loadHistory(showcaseId, chatApi)
                // This returns null even if a page is now loading, so the caller has to call again
                // later to pick up the message once it is cached.
                return null
            }
        }
    }
}

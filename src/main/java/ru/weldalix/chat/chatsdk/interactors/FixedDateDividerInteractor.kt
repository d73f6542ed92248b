/*
 * Picks the label of the pinned date divider from the first visible list position: the nearest
 * chat event from that position onward, else the nearest one before it, formatted through the date
 * format source. The last index and label are kept, so an unchanged position skips the search. The
 * index helpers locate ChatDate items around a position.
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.datasources.IConversationItemsIterator
import ru.weldalix.chat.chatsdk.datasources.IDateDividerFormatDataSource
import ru.weldalix.chat.chatsdk.model.event.ChatDate
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper

internal class FixedDateDividerInteractor(
    private val dateDividerFormatDataSource: IDateDividerFormatDataSource,
    private val conversationItemsIterator: IConversationItemsIterator
) {
    /**
     * Null when neither search found an event; that null is stored and returned again like any
     * other label.
     */
    private var lastDateDividerDate: String? = null
    /**
     * Starts at -1, so a first call with -1 returns null without searching.
     */
    private var firstVisibleEventIndex: Int = -1

    /**
     * Возвращает корректную дату для нулевого разделителя (фиксированного) в зависимости от первого видимого элемента.
     */
    fun getNewDateDividerDate(firstVisibleEventIndex: Int, allEvents: List<ConversationListItemWrapper>): String? {
        // The cache is keyed on the index alone: a repeated index returns the stored label without
        // reading allEvents.
        if (firstVisibleEventIndex != this.firstVisibleEventIndex) {
            this.firstVisibleEventIndex = firstVisibleEventIndex
            val nextAfterChatEventEntity = getNextAfterChatEvent(firstVisibleEventIndex, allEvents)
            val firstVisibleEventDate = if (nextAfterChatEventEntity != null) {
                dateDividerFormatDataSource.formatDateForDivider(nextAfterChatEventEntity.eventTimestamp)
            } else {
                // Reached only when nothing was found from the position onward; the backward
                // search starts one earlier, e.g. index 5 searches from 4.
                val nextBeforeChatEventEntity = getNextBeforeChatEvent(firstVisibleEventIndex, allEvents)
                if (nextBeforeChatEventEntity != null) {
                    dateDividerFormatDataSource.formatDateForDivider(nextBeforeChatEventEntity.eventTimestamp)
                } else {
                    null
                }
            }
            lastDateDividerDate = firstVisibleEventDate
            return firstVisibleEventDate
        } else {
            return lastDateDividerDate
        }
    }

    fun getNextBeforeChatDateEventIndex(fromPos: Int,  allEvents: List<ConversationListItemWrapper>): Int? {
        return conversationItemsIterator.getNextBeforeChatEventIndex(fromPos, allEvents, ChatDate::class.java)
    }

    fun getNextAfterChatDateEventIndex(fromPos: Int,  allEvents: List<ConversationListItemWrapper>): Int? {
        // Starts at fromPos + 1, skipping fromPos itself, while the before-variant passes fromPos
        // unchanged.
        return conversationItemsIterator.getNextAfterChatEventIndex(fromPos + 1, allEvents, ChatDate::class.java)
    }

    private fun getNextAfterChatEvent(fromPos: Int,  allEvents: List<ConversationListItemWrapper>): ChatEvent? {
        return conversationItemsIterator.getNextAfterChatEvent(fromPos, allEvents)
    }

    fun getNextBeforeChatEvent(fromPos: Int,  allEvents: List<ConversationListItemWrapper>): ChatEvent? {
        return conversationItemsIterator.getNextBeforeChatEvent(fromPos - 1, allEvents)
    }
}

/*
 * Finds ChatEvent entries in a conversation list by scanning forward or backward from a start
 * index, matching on wrapper type and event class. The methods that return a ChatEvent reuse the
 * index methods and read the wrapped item at the index found.
 */
package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper

internal class ConversationItemsIterator : IConversationItemsIterator {

    override fun getNextAfterChatEvent(
        fromPos: Int,
        allEvents: List<ConversationListItemWrapper>,
        eventClass: Class<*>
    ): ChatEvent? =
        getNextAfterChatEventIndex(fromPos, allEvents, eventClass)?.let { allEvents[it].item as ChatEvent }

    override fun getNextBeforeChatEvent(
        fromPos: Int,
        allEvents: List<ConversationListItemWrapper>,
        eventClass: Class<*>
    ): ChatEvent? {
        return getNextBeforeChatEventIndex(fromPos, allEvents, eventClass)?.let { allEvents[it].item as ChatEvent }
    }

    override fun getNextAfterChatEventIndex(
        fromPos: Int,
        allEvents: List<ConversationListItemWrapper>,
        eventClass: Class<*>
    ): Int? {
        val size = allEvents.size
        if (size <= fromPos || fromPos < 0) return null
        for (i in fromPos until size) {
            val item = allEvents[i]
            // An entry matches only when its wrapper type is ChatEvent and its item's class is
            // eventClass or a subclass of it; for example, with entries [divider, event, event] a
            // forward scan from 0 yields 1.
            val isFit = item.type == ConversationListItemWrapper.Type.ChatEvent
                    && eventClass.isAssignableFrom(item.item.javaClass)

            if (isFit) return i
        }
        return null
    }

    override fun getNextBeforeChatEventIndex(
        fromPos: Int,
        allEvents: List<ConversationListItemWrapper>,
        eventClass: Class<*>
    ): Int? {
        val size = allEvents.size
        if (size <= fromPos || fromPos < 0) return null
        // The start index is included, so getNextBeforeChatEventIndex(2, [divider, event, event])
        // returns 2, not 1.
        for (i in fromPos downTo 0) {
            val item = allEvents[i]
            val isFit = item.type == ConversationListItemWrapper.Type.ChatEvent &&
                    eventClass.isAssignableFrom(item.item.javaClass)
            if (isFit)
                return i
        }
        return null
    }
}

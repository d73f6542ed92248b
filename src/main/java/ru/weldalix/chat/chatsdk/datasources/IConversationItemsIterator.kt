package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper

/**
 * After variants scan from fromPos to the end, Before variants down to index 0. They return null
 * when nothing matches or fromPos is negative or at or past the list size.
 */
internal interface IConversationItemsIterator {
    /**
     * Gets next item in [allEvents] at or after index [fromPos] with type [eventClass]
     * @param eventClass class of item from [allEvents] it is need to find.
     * All subclasses of [ChatEvent] are supported.
     */
    fun getNextAfterChatEvent(
        fromPos: Int,
        allEvents: List<ConversationListItemWrapper>,
        eventClass: Class<*> = ChatEvent::class.java
    ): ChatEvent?
    fun getNextBeforeChatEvent(
        fromPos: Int,
        allEvents: List<ConversationListItemWrapper>,
        eventClass: Class<*> = ChatEvent::class.java
    ): ChatEvent?
    fun getNextAfterChatEventIndex(
        fromPos: Int,
        allEvents: List<ConversationListItemWrapper>,
        eventClass: Class<*> = ChatEvent::class.java
    ): Int?
    fun getNextBeforeChatEventIndex(
        fromPos: Int,
        allEvents: List<ConversationListItemWrapper>,
        eventClass: Class<*> = ChatEvent::class.java
    ): Int?
}

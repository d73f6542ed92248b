/*
 * Looks up the event a reply points to by its nullable id, with a flag for history access; the
 * result may be null.
 */
package ru.weldalix.chat.chatsdk.datasources.messages.cache

import ru.weldalix.chat.chatsdk.model.event.ChatEvent

internal interface IMessagesCacheDataSource {
    fun getReplyMessageFromId(replyId: Long?, accessibleInHistory: Boolean): ChatEvent?
}

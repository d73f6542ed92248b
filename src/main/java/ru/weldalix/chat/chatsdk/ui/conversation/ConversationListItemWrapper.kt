package ru.weldalix.chat.chatsdk.ui.conversation

import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.ui.conversation.items.ErrorItem
import ru.weldalix.chat.chatsdk.ui.conversation.items.FooterItem
import ru.weldalix.chat.chatsdk.ui.conversation.items.HeaderItem
import ru.weldalix.chat.chatsdk.ui.conversation.items.OfflineModeItem

/**
 * One row of the conversation list. The adapter keeps one mutable header, footer, offline and
 * error item, so their wrappers hold a copy made at wrapping time: the differ then sees a changed
 * item as changed content. Chat events are wrapped as they are.
 */
class ConversationListItemWrapper private constructor(val type: Type, val item: Any) {

    constructor(headerItem: HeaderItem) : this(Type.Header, headerItem.copy())

    constructor(chatEvent: ChatEvent) : this(Type.ChatEvent, chatEvent)

    constructor(footerItem: FooterItem) : this(Type.Footer, footerItem.copy())

    constructor(offlineModeItem: OfflineModeItem) : this(Type.OfflineMode, offlineModeItem.copy())

    constructor(errorItem: ErrorItem) : this(Type.Error, errorItem.copy())

    override fun equals(other: Any?): Boolean =
        other is ConversationListItemWrapper && type == other.type && item == other.item

    override fun hashCode(): Int = 31 * type.hashCode() + item.hashCode()

    enum class Type {
        Header,
        Footer,
        Error,
        OfflineMode,
        ChatEvent,
    }
}

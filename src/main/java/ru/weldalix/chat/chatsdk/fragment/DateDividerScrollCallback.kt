package ru.weldalix.chat.chatsdk.fragment

import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper

/**
 * Колбек, вызываемый при скролле списка сообщений. Передаёт позицию и элементы списка во вьюмодель.
 */
internal class DateDividerScrollCallback(
    private val fragment: ChatConversationFragment
) : (Int, List<ConversationListItemWrapper>) -> Unit {

    /**
     * Only forwards to the view model. No bounds check or filtering is done on the position here.
     */
    override fun invoke(firstVisibleItemPosition: Int, allChatEvents: List<ConversationListItemWrapper>) {
        fragment.chatConversationViewModel
            .onMessagesListScrolled(firstVisibleItemPosition, allChatEvents)
    }
}

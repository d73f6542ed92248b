/*
 * Reports scrolling away from the end of a conversation list: on each scroll it passes the first
 * visible position and the adapter's current list to the callback whenever the last item is not
 * fully visible. Calling freezeOnScrollListenerUntilScrollEnds sets a flag that mutes onScrolled
 * until RecyclerView reports SCROLL_STATE_IDLE, which clears it.
 */
package ru.weldalix.chat.chatsdk.fragment.chathelpers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper

/**
 * Данный OnScrollListener - нужен для отслеживания прокрутки [RecyclerView]
 * [freezeOnScrollListenerUntilScrollEnds] - игнорирование всех событий прокрутки до ее конца
 * [onRealScrollListener] - вызывается в том случае, когда при прокрутке последний элемент списка виден не полностью
 */
internal class OnRealScrollListener(private val onRealScrollListener: ((currentFirstVisibleItem: Int, list: List<ConversationListItemWrapper>) -> Unit)? = null) :
    RecyclerView.OnScrollListener() {

    private var isScrollFreezeNow = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (isScrollFreezeNow) return

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
        val adapter = recyclerView.adapter as ConversationAdapter?
        if (adapter == null || layoutManager == null || adapter.itemCount == 0) return
        // If no item is fully visible this is RecyclerView.NO_POSITION (-1), which is below
        // lastItem, so the callback still fires. Example: with 10 items and position 7 as the last
        // fully visible one, 7 < 9 and the callback runs; at 9 it does not.
        val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
        val currentFirstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        val totalItemCount: Int = adapter.itemCount
        val lastItem = totalItemCount - 1

        if (lastVisibleItem < lastItem && onRealScrollListener != null) {
            onRealScrollListener.invoke(currentFirstVisibleItem, adapter.currentList)
        }
    }

    fun freezeOnScrollListenerUntilScrollEnds() {
        isScrollFreezeNow = true
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (isScrollFreezeNow) {
            // Only the idle state unfreezes, so a freeze set while the list is already idle lasts
            // until a later scroll comes to rest.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isScrollFreezeNow = false
            }
        }
    }
}

package ru.weldalix.chat.chatsdk.fragment.chathelpers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter

/**
 * Данный OnScrollListener - нужен для отображения кнопки прокрутки к последнему сообщению в [RecyclerView]
 * [freezeOnScrollListenerUntilScrollEnds] - игнорирование всех событий прокрутки до ее конца
 * [shouldShow] - кнопка должна появляться на экране, когда последний item виден не полностью
 */
internal abstract class ShouldShowScrollToBottom : RecyclerView.OnScrollListener() {

    private var scrollToBottomVisible: Boolean = false
    /**
     * True while scroll events are handled; false means frozen until the scroll goes idle.
     */
    private var isScrollHandled = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (!isScrollHandled) {
            return
        }
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
        val adapter = recyclerView.adapter as ConversationAdapter?
        if (adapter == null || layoutManager == null || adapter.itemCount == 0) return
        val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
        val totalItemCount: Int = adapter.itemCount
        val lastItem = totalItemCount - 1

        // With 10 items, position 9 fully visible hides the button; 7, or -1 when nothing is fully
        // visible, shows it.
        val shouldBeVisible = lastVisibleItem < lastItem
        // Only changes reach shouldShow, so repeated scroll events don't trigger it again.
        if (shouldBeVisible != scrollToBottomVisible) {
            scrollToBottomVisible = shouldBeVisible
            shouldShow(shouldBeVisible)
        }
    }

    abstract fun shouldShow(show: Boolean)

    /**
     * This skips the change check and overwrites the cached state, so the next scroll event
     * compares against this value.
     */
    fun forceSetVisible(needToShow: Boolean) {
        scrollToBottomVisible = needToShow
        shouldShow(needToShow)
    }

    fun freezeOnScrollListenerUntilScrollEnds() {
        isScrollHandled = false
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (!isScrollHandled) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isScrollHandled = true
            }
        }
    }
}

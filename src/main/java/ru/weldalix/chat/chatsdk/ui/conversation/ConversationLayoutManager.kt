package ru.weldalix.chat.chatsdk.ui.conversation

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical layout of the conversation. When the list gets shorter (the keyboard opens) while its
 * last row is in view, the last row is kept in view.
 */
class ConversationLayoutManager(context: Context, recyclerView: RecyclerView) : LinearLayoutManager(context) {

    init {
        recyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            val lastPosition = itemCount - 1
            if (bottom < oldBottom && lastPosition >= 0 && findLastVisibleItemPosition() >= lastPosition - 1) {
                recyclerView.post { scrollToPosition(lastPosition) }
            }
        }
    }
}

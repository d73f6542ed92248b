/*
 * Inflates the conversation header and shows its history-loading progress bar only while the
 * HeaderItem reports that history is available, otherwise removing it from layout with GONE.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.BaseBinder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.HeaderHolder
import ru.weldalix.chat.chatsdk.ui.conversation.items.HeaderItem

class HeaderBinder(activityContext: Activity) : BaseBinder<HeaderHolder, HeaderItem>(activityContext) {
    override fun newViewHolder(parent: ViewGroup): HeaderHolder {
        // The parent supplies layout parameters, but attachToRoot is false, so attaching the view
        // is left to the caller.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.nchat_item_chat_conversation_header, parent, false)
        return HeaderHolder(view)
    }

    override fun bindViewHolder(holder: HeaderHolder, headerItem: HeaderItem, position: Int) {
        holder.historyLoadProgressBar.visibility = if (headerItem.isHistoryAvailable) View.VISIBLE else View.GONE
    }
}

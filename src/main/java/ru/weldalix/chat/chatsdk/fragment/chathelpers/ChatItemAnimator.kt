package ru.weldalix.chat.chatsdk.fragment.chathelpers

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Animates inserts and removals of the message list. A changed message is rebound in place without
 * the cross-fade, so a status tick or an upload progress does not blink.
 */
class ChatItemAnimator : DefaultItemAnimator() {

    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder, payloads: MutableList<Any>): Boolean = true
}

/*
 * Binds date divider rows. newViewHolder inflates the date layout into a DateHolder, and
 * bindViewHolder shows or hides the divider and writes the formatted date using the activity
 * context from the base binder.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.model.event.ChatDate
import ru.weldalix.chat.chatsdk.ui.conversation.holder.DateHolder

internal class ChatDateBinder(
    activityContext: Activity
) : BaseConversationBinder<DateHolder, ChatDate>(activityContext) {

    private val dateTimestampBinder: ChatDateTimestampBinder = ChatDateTimestampBinder()

    override fun newViewHolder(parent: ViewGroup): DateHolder =
        DateHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.nchat_item_chat_date, parent, false)
        )

    override fun bindViewHolder(holder: DateHolder, item: ChatDate, position: Int) {
        // INVISIBLE rather than GONE keeps the divider's space, so a hidden date does not change
        // the row's height.
        holder.dateHolder.visibility = if (item.isVisibleInHistory) View.VISIBLE else View.INVISIBLE
        dateTimestampBinder.bind(activityContext, item, holder.dateText)
    }
}

/*
 * Shows the offline-mode notice row: it inflates a fixed layout and copies the item's
 * offlineModeMessage into the holder's offlineMessage view.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.BaseBinder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.OfflineModeHolder
import ru.weldalix.chat.chatsdk.ui.conversation.items.OfflineModeItem

class ChatOfflineModeBinder(activity: Activity) : BaseBinder<OfflineModeHolder, OfflineModeItem>(activity) {

    override fun newViewHolder(parent: ViewGroup): OfflineModeHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.nchat_item_chat_event_offline_mode, parent, false)
        return OfflineModeHolder(view)
    }

    /**
     * The expression body ends with Unit so that the with block returns Unit, matching the
     * overridden function's return type.
     */
    override fun bindViewHolder(holder: OfflineModeHolder, item: OfflineModeItem, position: Int) =
            with(holder) {
                offlineMessage.text = item.offlineModeMessage
                Unit
            }
}

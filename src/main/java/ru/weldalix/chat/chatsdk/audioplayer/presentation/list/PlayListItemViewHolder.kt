/*
 * Remembers the item bound to this holder so that unbind can release it.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.list

import android.view.View

import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView
import ru.weldalix.chat.chatsdk.ui.BaseHolder

/**
 * Binds a play list item to the player view of this holder.
 */
open class PlayListItemViewHolder(itemView: View, private val playerView: PlayerView) : BaseHolder(itemView) {

    private var boundItem: IPlayListItem? = null
    fun bind(item: IPlayListItem) {
        item.onBind(playerView)
        boundItem = item
    }

    fun unbind() {
        if (boundItem != null) {
            // onUnbind runs only while the item still shows in this holder's view. If the item has
            // since moved to another view, that binding is left alone.
            if (playerView === boundItem!!.boundView) {
                boundItem!!.onUnbind()
            }
            boundItem = null
        }
    }
}

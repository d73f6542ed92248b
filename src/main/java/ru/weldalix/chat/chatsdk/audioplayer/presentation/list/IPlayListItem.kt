package ru.weldalix.chat.chatsdk.audioplayer.presentation.list

import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView

/**
 * A record of the list that a holder's player view is bound to.
 */
interface IPlayListItem {
    val id: Long

    val boundView: PlayerView?

    fun onBind(playerView: PlayerView)

    fun onUnbind()
}

package ru.weldalix.chat.chatsdk.ui.view.like

/**
 * Told when a click on a [LikeButton] turns it on or off.
 */
interface OnLikeListener {

    fun liked(likeButton: LikeButton)

    fun disliked(likeButton: LikeButton)
}

/*
 * Fills the default service event row with a string resource formatted with the event's rating,
 * which is read again on each bind.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.model.event.ChatEventRating

/**
 * Shows the rating the visitor gave the chat.
 */
internal class ChatEventRatingBinder(activityContext: Activity) : ChatEventTextBinder<ChatEventRating>(activityContext) {

    override fun getText(item: ChatEventRating): CharSequence =
        activityContext.getString(R.string.nchat_chat_event_rating, item.rating)
}

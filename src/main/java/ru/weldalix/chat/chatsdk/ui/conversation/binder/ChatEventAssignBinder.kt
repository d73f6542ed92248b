/*
 * Every assign row shows the same showcase text, given once at construction and linkified on each
 * bind; the event itself is not read.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity

import ru.weldalix.chat.chatsdk.model.event.ChatEventAssign

/**
 * Shows the showcase's assignText (HTML) for the event.
 */
internal class ChatEventAssignBinder(
    activityContext: Activity,
    private val assignText: String?,
) : ChatEventTextBinder<ChatEventAssign>(activityContext) {

    override fun getText(item: ChatEventAssign): CharSequence? = HtmlHelper.linkifyHtml(assignText)
}

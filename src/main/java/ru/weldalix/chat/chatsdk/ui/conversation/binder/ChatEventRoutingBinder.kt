/*
 * Every routing row shows the same showcase text, given once at construction and linkified on each
 * bind; the event itself is not read.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity

import ru.weldalix.chat.chatsdk.model.event.ChatEventRouting

/**
 * Shows the showcase's routeText (HTML) for the event.
 */
internal class ChatEventRoutingBinder(
    activityContext: Activity,
    private val routeText: String?,
) : ChatEventTextBinder<ChatEventRouting>(activityContext) {

    override fun getText(item: ChatEventRouting): CharSequence? = HtmlHelper.linkifyHtml(routeText)
}

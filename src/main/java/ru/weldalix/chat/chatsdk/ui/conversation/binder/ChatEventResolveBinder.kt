/*
 * Every resolve row shows the same showcase text, given once at construction and linkified on each
 * bind; the event itself is not read.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity

import ru.weldalix.chat.chatsdk.model.event.ChatEventResolve

/**
 * Shows the showcase's resolveText (HTML) for the event.
 */
internal class ChatEventResolveBinder(
    activityContext: Activity,
    private val resolveText: String?,
) : ChatEventTextBinder<ChatEventResolve>(activityContext) {

    override fun getText(item: ChatEventResolve): CharSequence? = HtmlHelper.linkifyHtml(resolveText)
}

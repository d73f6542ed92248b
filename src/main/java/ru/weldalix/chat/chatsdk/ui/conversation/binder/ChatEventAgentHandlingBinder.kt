/*
 * Every agent-handling row shows the same showcase text, given once at construction and run
 * through HtmlHelper.linkifyHtml on each bind; the event itself is not read.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity

import ru.weldalix.chat.chatsdk.model.event.ChatEventAgentHandling

/**
 * Shows the showcase's agentHandlingText (HTML) for the event.
 */
internal class ChatEventAgentHandlingBinder(
    activityContext: Activity,
    private val agentHandlingText: String?,
) : ChatEventTextBinder<ChatEventAgentHandling>(activityContext) {

    override fun getText(item: ChatEventAgentHandling): CharSequence? = HtmlHelper.linkifyHtml(agentHandlingText)
}

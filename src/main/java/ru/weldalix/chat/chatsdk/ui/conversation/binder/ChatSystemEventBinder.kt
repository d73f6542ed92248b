/*
 * Unlike the showcase-text binders, reads the text from each event, so each system notice shows
 * its own linkified HTML.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity

import ru.weldalix.chat.chatsdk.model.event.ChatSystemEvent

/**
 * Shows the system event's own text (HTML).
 */
internal class ChatSystemEventBinder(activityContext: Activity) : ChatEventTextBinder<ChatSystemEvent>(activityContext) {

    override fun getText(item: ChatSystemEvent): CharSequence? = HtmlHelper.linkifyHtml(item.text)
}

/*
 * Binds the footer row through ChatEventTextBinder with its own layout and text id; the welcome
 * message is linkified on each bind, and isShowWelcomeMessage is not read here.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.conversation.items.FooterItem

/**
 * Shows the inline welcome message (HTML) after the events.
 */
internal class FooterBinder(activityContext: Activity) : ChatEventTextBinder<FooterItem>(
    activityContext,
    R.layout.nchat_item_chat_footer,
    R.id.footer_welcome_text,
) {

    override fun getText(item: FooterItem): CharSequence? = HtmlHelper.linkifyHtml(item.welcomeMessage)
}

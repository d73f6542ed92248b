/*
 * Base of the single-text conversation rows. newViewHolder inflates layoutId and hands textId to
 * TextRowHolder, and bindViewHolder puts getText's result into that view. Subclasses supply only
 * getText, and may pass another layout and text id, as ErrorBinder and FooterBinder do.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.conversation.holder.TextRowHolder

/**
 * Binds a row that shows one text, by default a centred service event line.
 */
internal abstract class ChatEventTextBinder<ITEM>(
    activityContext: Activity,
    @LayoutRes private val layoutId: Int = R.layout.nchat_item_chat_event,
    @IdRes private val textId: Int = R.id.event_text,
) : BaseConversationBinder<TextRowHolder, ITEM>(activityContext) {

    abstract fun getText(item: ITEM): CharSequence?

    override fun newViewHolder(parent: ViewGroup): TextRowHolder =
        TextRowHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false), textId)

    override fun bindViewHolder(holder: TextRowHolder, item: ITEM, position: Int) {
        // A null text empties the view, so a recycled holder does not keep the previous row's
        // text.
        holder.text.text = getText(item)
    }
}

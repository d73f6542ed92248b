package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View
import android.widget.TextView

import ru.weldalix.chat.chatsdk.R

/**
 * Operator message with a details text that the expand toggle shows or hides.
 */
class MessageWithDetailsHolder(view: View) : MessageHolder(view) {

    val expand: TextView = findViewById(R.id.message_details_expand)
    val messageDetailsText: TextView = findViewById(R.id.message_details_text)

    fun setExpand(isExpanded: Boolean) {
        messageDetailsText.visibility = if (isExpanded) View.VISIBLE else View.GONE
        expand.setText(if (isExpanded) R.string.nchat_hide else R.string.nchat_expand)
    }
}

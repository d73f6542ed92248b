/*
 * Reuses ChatEventTextBinder with the error row's own layout and text id.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.conversation.items.ErrorItem

/**
 * Shows the current error's message as the last row.
 */
internal class ErrorBinder(activityContext: Activity) : ChatEventTextBinder<ErrorItem>(
    activityContext,
    R.layout.nchat_item_chat_error,
    R.id.error_text,
) {

    /**
     * With no error set, the text is null and the row shows empty.
     */
    override fun getText(item: ErrorItem): CharSequence? = item.errorMessage?.message
}

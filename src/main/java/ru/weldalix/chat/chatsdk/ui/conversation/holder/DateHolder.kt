/*
 * Binds the date container and its text view from the inflated item view, giving a chat list row
 * for a date label.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.BaseHolder

internal class DateHolder(
    itemView: View,
) : BaseHolder(itemView) {

    var dateHolder: FrameLayout = findViewById(R.id.date_holder)
    var dateText: TextView = findViewById(R.id.date_text)
}

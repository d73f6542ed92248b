/*
 * View holder that caches the text view and divider view found by id in an inflated suggestion
 * row.
 */
package ru.weldalix.chat.chatsdk.ui.suggestion

import android.view.View
import android.widget.TextView
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.BaseHolder

internal class SuggestionHolder(itemView: View) : BaseHolder(itemView) {

    val textView: TextView = findViewById<TextView>(R.id.message_text)
    val dividerView: View = findViewById<View>(R.id.divider)
}

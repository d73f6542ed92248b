package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import androidx.annotation.IdRes

import ru.weldalix.chat.chatsdk.ui.BaseHolder
import ru.weldalix.chat.chatsdk.util.ext.trySetMovementMethod

/**
 * Row that shows one text (service events, inline welcome, error); links in it can be tapped.
 */
internal class TextRowHolder(view: View, @IdRes textId: Int) : BaseHolder(view) {

    val text: TextView = findViewById<TextView>(textId).apply {
        trySetMovementMethod(LinkMovementMethod.getInstance())
    }
}

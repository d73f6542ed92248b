/*
 * Text view that turns a ConnectionState into a string resource and a visibility; setState sets
 * both in one call, so callers never set the text separately.
 */
package ru.weldalix.chat.chatsdk.ui

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import ru.weldalix.chat.chatsdk.R

/**
 * Banner with the web socket's state: shown while connecting or disconnected, hidden once connected.
 */
class ConnectionStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Each state has its own string in setState.
     */
    enum class ConnectionState {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
    }

    fun setState(state: ConnectionState) {
        when (state) {
            ConnectionState.CONNECTED -> setText(R.string.nchat_connection_state_connected)
            ConnectionState.CONNECTING -> setText(R.string.nchat_connection_state_connecting)
            ConnectionState.DISCONNECTED -> setText(R.string.nchat_connection_state_disconnected)
        }
        // The connected text is still set before hiding, so if the view is shown some other way it
        // reads correctly.
        visibility = if (state == ConnectionState.CONNECTED) GONE else VISIBLE
    }
}

/*
 * EditText that tracks every TextWatcher added through it. This lets clearTextChangedListeners
 * detach all of them without the caller holding references.
 */
package ru.weldalix.chat.chatsdk.ui.view

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class AttributeEditTextView : AppCompatEditText {

    private var textChangedListeners: ArrayList<TextWatcher>? = null

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs)

    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int) : super(ctx, attrs, defStyle)

    override fun addTextChangedListener(watcher: TextWatcher) {
        if (textChangedListeners == null) {
            textChangedListeners = ArrayList()
        }
        textChangedListeners!!.add(watcher)
        super.addTextChangedListener(watcher)
    }

    override fun removeTextChangedListener(watcher: TextWatcher) {
        // Only the first matching entry is dropped, which matches a single add. super is called
        // even for a watcher that was not tracked.
        textChangedListeners?.indexOf(watcher)?.takeIf { it >= 0 }?.let {
            textChangedListeners?.removeAt(it)
        }
        super.removeTextChangedListener(watcher)
    }

    fun clearTextChangedListeners() {
        textChangedListeners?.let { listeners ->
            for (listener in listeners) {
                // Calling super here avoids the override, which would modify the list while it is
                // being iterated.
                super.removeTextChangedListener(listener)
            }
            listeners.clear()
            textChangedListeners = null
        }
    }
}

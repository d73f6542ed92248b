package ru.weldalix.chat.chatsdk.ui.view.multiselectspinner

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckedTextView

/**
 * Row of the multiselect drop-down; its check mark shows whether the value is selected.
 */
internal class MultiSelectItem : AppCompatCheckedTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setSelected() {
        isChecked = true
    }

    fun setUnselected() {
        isChecked = false
    }

    fun isSelect(): Boolean = isChecked
}

/*
 * A text field that cannot be typed into and acts as a multi-select dropdown. Focusing or clicking
 * it opens a modal popup list anchored below it. Tapping a row toggles that row's view and reports
 * the position to the attributes holder. The holder's flow of selected titles then becomes the
 * field's text. The popup is only created in onFinishInflate, so setAdapter must run after
 * inflation.
 */
package ru.weldalix.chat.chatsdk.ui.view.multiselectspinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ListAdapter
import android.widget.ListPopupWindow
import androidx.appcompat.widget.AppCompatEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class MultiSelectView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : AppCompatEditText(context, attributeSet) {

    private lateinit var dropDownListView: ListPopupWindow
    private var multiSelectAttributesHolder: MultiSelectAttributesHolder? = null

    /**
     * Returning false means the field gets no editable buffer by default, so its text changes only
     * through setText.
     */
    override fun getDefaultEditable(): Boolean = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Builds the lateinit popup, so any earlier call to setAdapter throws
        // UninitializedPropertyAccessException.
        setDropDownListView()
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dropDownListView.show()
            }
        }
        setOnClickListener { dropDownListView.show() }
    }

    private fun setDropDownListView() {
        dropDownListView = ListPopupWindow(context).apply {
            anchorView = this@MultiSelectView
            isModal = true
            // Every row view must be a MultiSelectItem or the cast fails. The row's current state
            // decides the branch: a selected row is reported as unselected and then cleared, and
            // an unselected row is reported as selected and then marked.
            setOnItemClickListener { _, view, position, _ ->
                with(view as MultiSelectItem) {
                    if (isSelect()) {
                        multiSelectAttributesHolder?.onUnselectItem(position)
                        setUnselected()
                    } else {
                        multiSelectAttributesHolder?.onSelectItem(position)
                        setSelected()
                    }
                }
            }
        }
    }

    fun setAdapter(listPopupAdapter: ListAdapter) {
        dropDownListView.setAdapter(listPopupAdapter)
    }

    fun setAttributesHolder(multiSelectAttributesHolder: MultiSelectAttributesHolder) {
        // Each emitted title string replaces the field's text on the main thread.
        multiSelectAttributesHolder.observeSelectedTitlesResult()
            .onEach { text -> setText(text) }
            .launchIn(CoroutineScope(Dispatchers.Main))
        this.multiSelectAttributesHolder = multiSelectAttributesHolder
    }

}

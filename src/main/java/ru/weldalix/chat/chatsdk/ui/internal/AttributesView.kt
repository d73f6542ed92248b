/*
 * Keeps its attribute rows both as child views and in a list in the same order, so they can be
 * read back without walking the children.
 */
package ru.weldalix.chat.chatsdk.ui.internal

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import ru.weldalix.chat.chatsdk.ui.attribute.AttributeController

/**
 * Vertical list of the prechat attribute rows; its controller builds the rows and reads their values.
 */
class AttributesView : LinearLayout {

    /**
     * Created during construction with this view as its container, before the init block sets the
     * orientation.
     */
    val controller = AttributeController(context, this)

    private val attributeWrapperViews = mutableListOf<ChatAttributeWrapperView>()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        orientation = VERTICAL
    }

    /**
     * Returns the live list, not a copy, so later adds and clears show through it.
     */
    internal fun getAttributeWrapperViews(): List<ChatAttributeWrapperView> = attributeWrapperViews

    /**
     * Clears the list and the children together; removing child views any other way leaves the
     * list out of step.
     */
    fun clearAttributeViews() {
        attributeWrapperViews.clear()
        removeAllViews()
    }

    internal fun addAttributeView(view: ChatAttributeWrapperView) {
        attributeWrapperViews.add(view)
        addView(view)
    }
}

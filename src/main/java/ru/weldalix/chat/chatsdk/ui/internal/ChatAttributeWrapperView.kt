/*
 * A form field container whose title, error area and input slot are found by id when it is
 * inflated from XML. Callers can then inflate any input layout into the slot, show or hide an
 * error message, set the title and tag the field with a key. Every child reference is bound in
 * onFinishInflate, so it must have run before any other method is called.
 */
package ru.weldalix.chat.chatsdk.ui.internal

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import ru.weldalix.chat.chatsdk.R

internal class ChatAttributeWrapperView : LinearLayout {

    /**
     * These are bound in onFinishInflate from ids the inflating XML must contain. Any earlier use
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var titleView: TextView
    private lateinit var errorView: TextView
    private lateinit var errorWrapper: ViewGroup
    private lateinit var inputWrapper: ViewGroup

    private var inputView: View? = null

    private var attributeKey: String? = null
    var attachView: ColorableImageButton? = null
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onFinishInflate() {
        super.onFinishInflate()
        errorView = findViewById(R.id.error_text)
        titleView = findViewById(R.id.chat_attribute_title)
        errorWrapper = findViewById(R.id.error_wrapper)
        inputWrapper = findViewById(R.id.input_wrapper)
    }

    fun inflateInputView(@LayoutRes layoutRes: Int) {
        // This view is passed only to resolve the layout's layout_ attributes. The result goes
        // into inputWrapper, so attachToRoot is false. Repeated calls add more views, and
        // inputView keeps only the latest.
        inputView = LayoutInflater.from(context).inflate(layoutRes, this, false)
        inputWrapper.addView(inputView)
    }

    fun setError(error: String?) {
        // Null and empty both mean no error: the wrapper becomes GONE and the text is reset.
        if (!TextUtils.isEmpty(error)) {
            errorWrapper.visibility = View.VISIBLE
            errorView.text = error
        } else {
            errorWrapper.visibility = View.GONE
            errorView.text = ""
        }
    }

    fun setTitle(title: CharSequence) {
        titleView.text = title
    }

    fun setSpannableTitle(title: SpannableStringBuilder?) {
        titleView.setText(title, TextView.BufferType.SPANNABLE)
    }

    fun getInputView(): View? = inputView

    fun getAttributeKey(): String? = attributeKey

    fun setAttributeKey(attributeKey: String?) {
        this.attributeKey = attributeKey
    }
}

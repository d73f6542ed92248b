/*
 * Builds a pre-chat form. For each attribute it inflates a wrapper view holding a text field,
 * dropdown spinner or multiselect view into AttributesView, pre-fills it from the
 * AttributeConnector, and writes each user edit back through that connector. setAttributes stores
 * the list and rebuilds every view through refresh. refresh always appends a required
 * main-question text area last, taking its hint and initial value from any PLACEHOLDER attribute.
 * The connector and attach listener are read both while views are built and when edits arrive, so
 * setAttributeConnector must come before setAttributes for fields to be pre-filled. setErrors and
 * removeErrors reach the built views by attribute key.
 */
package ru.weldalix.chat.chatsdk.ui.attribute

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType.*
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.model.attributes.ChatCollectionAttribute
import ru.weldalix.chat.chatsdk.model.attributes.ChatMultiselectAttribute
import ru.weldalix.chat.chatsdk.ui.attribute.type.onPhoneMaskItem
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView
import ru.weldalix.chat.chatsdk.ui.internal.ChatAttributeWrapperView
import ru.weldalix.chat.chatsdk.ui.internal.ColorableImageButton
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectAdapter
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectAttributesHolder
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectView

/**
 * Keeps no references to the views it builds; later lookups go through attributesView, and each
 * refresh clears what the previous one added.
 */
class AttributeController(
    private val context: Context,
    private val attributesView: AttributesView
) {

    /**
     * While null, nothing is pre-filled and every edit is dropped, since each use is a safe call.
     */
    private var attributeConnector: AttributeConnector? = null
    private var attributes: List<ChatAttribute> = mutableListOf()
    private var canUseAttach = false
    /**
     * Invoked with an empty string when the attach button is tapped; the String it returns is
     * ignored.
     */
    private var onAttachListener: ((String) -> String)? = null

    fun setOnAttachListener(listener: ((String) -> String)?) {
        onAttachListener = listener
    }

    /**
     * Rebuilds all views from scratch, so on-screen text survives only as far as the connector or
     * the attribute's valueObject gives it back.
     */
    fun setAttributes(attributes: List<ChatAttribute>, canUseAttach: Boolean) {
        this.attributes = attributes
        this.canUseAttach = canUseAttach
        refresh(canUseAttach)
    }

    fun setAttributeConnector(attributeConnector: AttributeConnector?) {
        this.attributeConnector = attributeConnector
    }

    /**
     * Views whose key is missing from the map receive null, which clears their old error, so one
     * call both sets and clears errors.
     */
    fun setErrors(attributeValuesErrors: Map<String, String>) {
        attributesView.getAttributeWrapperViews().forEach {
            it.setError(attributeValuesErrors[it.getAttributeKey()])
        }
    }

    fun removeErrors() {
        val attributeWrapperElements = attributesView.getAttributeWrapperViews()
        attributeWrapperElements.forEach { it.setError(null) }
    }

    /**
     * Views are added in list order, with the main question always placed after all other
     * attributes.
     */
    private fun refresh(canUseAttach: Boolean) {
        attributesView.clearAttributeViews()
        val inflater = LayoutInflater.from(context)

        // The fixed MAIN_ATTRIBUTE_KEY lets setErrors and the connector address the main text area
        // like any other attribute.
        var mainQuestionAttribute = ChatAttribute(MAIN_ATTRIBUTE_KEY, context.getString(R.string.nchat_main_question_label))

        for (attribute in attributes) {
            when(attribute.type) {
                STRING -> createSimpleAttributeItem(inflater, attribute, R.layout.nchat_item_chat_attribute_string)
                NUMBER, PHONE -> createSimpleAttributeItem(inflater, attribute, R.layout.nchat_item_chat_attribute_phone)
                EMAIL -> createSimpleAttributeItem(inflater, attribute, R.layout.nchat_item_chat_attribute_email)
                // These casts throw ClassCastException if an attribute of a selection or
                // collection type is not built as the matching subclass.
                SELECT, RATING, STRING_SELECT -> createStringSelectionAttributeItem(inflater, attribute as ChatCollectionAttribute, R.layout.nchat_item_chat_attribute_string_selection)
                STRING_COLLECTION, COLLECTION -> createMultiSelectionItem(inflater, attribute as ChatMultiselectAttribute, R.layout.nchat_item_chat_attribute_multiselect)
                PLACEHOLDER -> {
                    // With several PLACEHOLDER attributes, the last one's title and value win.
                    mainQuestionAttribute.hint = attribute.title
                    mainQuestionAttribute.valueObject = attribute.valueObject
                }
                else -> Log.w(TAG, "Trying to inflate unknown attribute: ${attribute.type}")
            }
        }
        // Set after the loop so that no attribute in the list can change them; isRequired makes
        // setTitle add the red star.
        mainQuestionAttribute.type = MAIN_QUESTION
        mainQuestionAttribute.isRequired = true
        createMainAttributeItem(inflater, mainQuestionAttribute, R.layout.nchat_item_chat_attribute_textarea, canUseAttach)
    }

    private fun createMainAttributeItem(inflater: LayoutInflater, attribute: ChatAttribute, inputLayoutResourceId: Int, canUseAttach: Boolean) {
        // Main attribute view inflation
        val attributeWrapperView = inflater
            .inflate(R.layout.nchat_item_chat_attribute_wrapper, attributesView, false) as ChatAttributeWrapperView
        attributeWrapperView.setAttributeKey(attribute.key)
        attributeWrapperView.inflateInputView(inputLayoutResourceId)
        setTitle(attribute, attributeWrapperView)

        // If the wrapper has no input view, only the titled wrapper is added.
        attributeWrapperView.getInputView()?.let { view ->
            // Set input
            val input: EditText = view.findViewById(R.id.input)
            // set max length = 2000
            val filters = arrayOfNulls<InputFilter>(1)
            filters[0] = LengthFilter(2000)
            input.filters = filters
            val attributeValue = attributeConnector?.getAttribute(attribute)
            attributeValue?.let {
                input.setText(it.toString())
            }

            if(!attribute.hint.isNullOrEmpty()) {
                input.hint = attribute.hint
            }

            // Stored on the wrapper so the attach button can be reached through it later.
            attributeWrapperView.attachView = view.findViewById<ColorableImageButton>(R.id.attach_button)

            if(canUseAttach) {
                attributeWrapperView.attachView?.setOnClickListener {
                    onAttachListener?.invoke("")
                }
            } else {
                attributeWrapperView.attachView?.visibility = View.GONE
            }

            // The watcher is added after the connector pre-fill, so that setText does not echo
            // back. The valueObject setText below does fire it: with connector value "abc" and
            // valueObject "hello", the field shows "hello" and the connector receives "hello".
            input.addTextChangedListener(PrechatTextChangeListener(attribute))

            if (attribute.valueObject is String && (attribute.valueObject as String).isNotEmpty()) {
                input.setText(attribute.valueObject as CharSequence)
            }
        }
        // Add view to container
        attributesView.addAttributeView(attributeWrapperView)
    }

    private fun createSimpleAttributeItem(inflater: LayoutInflater, attribute: ChatAttribute, inputLayoutResourceId: Int) {
        // Attribute view inflation
        val attributeWrapperView = inflater
            .inflate(R.layout.nchat_item_chat_attribute_wrapper, attributesView, false) as ChatAttributeWrapperView
        attributeWrapperView.setAttributeKey(attribute.key)
        attributeWrapperView.inflateInputView(inputLayoutResourceId)
        setTitle(attribute, attributeWrapperView)

        (attributeWrapperView.getInputView() as EditText?)?.let { input ->
            // set max length = 2000
            val filters = arrayOfNulls<InputFilter>(1)
            filters[0] = LengthFilter(2000)
            input.filters = filters
            val attributeValue = attributeConnector?.getAttribute(attribute)
            attributeValue?.let {
                input.setText(it.toString())
            }
            // Only PHONE attributes get extra setup, and only when isPhoneMaskNeeded is set; the
            // other branches just log types that this method is not meant for.
            when (attribute.type) {
                NUMBER -> {
                }
                PHONE -> {
                    // Set up phone mask if needed
                    if (attribute.isPhoneMaskNeeded) {
                        onPhoneMaskItem(attribute, input)
                    }
                }
                EMAIL -> {
                }
                PLACEHOLDER -> Log.d(TAG, "Trying to create non-simple attribute item: ${attribute.type}")
                STRING_COLLECTION, RATING, STRING_SELECT, SELECT, COLLECTION -> Log.d(TAG, "Trying to create non-simple attribute item: ${attribute.type}")
                else -> Log.d(TAG, "Trying to inflate unknown attribute: ${attribute.type}")
            }

            input.addTextChangedListener(PrechatTextChangeListener(attribute))

            // Runs after the watcher is attached, so a non-empty String valueObject replaces the
            // connector's pre-filled value and is written back to the connector.
            if (attribute.valueObject is String && (attribute.valueObject as String).isNotEmpty()) {
                input.setText(attribute.valueObject as CharSequence)
            }
        }
        // Add view to the container
        attributesView.addAttributeView(attributeWrapperView)
    }

    private fun createMultiSelectionItem(inflater: LayoutInflater, attribute: ChatMultiselectAttribute, inputLayoutResourceId: Int) {
        // A multiselect attribute with no selection list gets no view at all, not even a title.
        if (attribute.selectedAttributes == null) {
            Log.w(TAG, "Multiselect attribute ${attribute.key} values == null. Reject create multi selection item.")
            return
        }
        // Multi selection attribute view inflation
        val attributeWrapperView = inflater
            .inflate(R.layout.nchat_item_chat_attribute_wrapper, attributesView, false) as ChatAttributeWrapperView
        attributeWrapperView.setAttributeKey(attribute.key)
        attributeWrapperView.inflateInputView(inputLayoutResourceId)
        setTitle(attribute, attributeWrapperView)

        attributeWrapperView.findViewById<MultiSelectView>(R.id.multiselect_view).let { multiselectView ->
            val initialValues = adaptMultiSelectValueObject(attributeConnector?.getAttribute(attribute)) ?: attribute.selectedAttributes!!
            val divider = multiselectView.context.resources.getString(R.string.nchat_prechat_multiselect_attributes_divider)
            MultiSelectAttributesHolder(initialValues, divider).apply {
                observeSelectedAttributesResult()
                    .onEach {
                        // Each emitted selection is stored both in the connector and on the
                        // attribute. Collection runs on Dispatchers.Default, so setAttribute is
                        // called off the main thread here.
                        attributeConnector?.setAttribute(attribute, it)
                        attribute.selectedAttributes = it
                    }
                    .launchIn(CoroutineScope(Dispatchers.Default))
                multiselectView.setAttributesHolder(this)
            }
            multiselectView.setAdapter(MultiSelectAdapter(multiselectView.context, -1, attribute.selectedAttributes!!))
        }

        // Add view to the container
        attributesView.addAttributeView(attributeWrapperView)
    }

    /**
     * Only the first element is inspected. For example, listOf(Pair(classifier, true)) is returned
     * as is, while an empty list, a List<String> or a non-list returns null. The cast is
     * unchecked, so later elements of another type are not detected here.
     */
    private fun adaptMultiSelectValueObject(valueObject: Any?): List<Pair<ChatAttributeClassifier, Boolean>>? {
        if (valueObject is List<*> && valueObject.isNotEmpty() && valueObject[0] is Pair<*, *>) {
            val valueObjectElement = valueObject[0] as Pair<*, *>
            if (valueObjectElement.first is ChatAttributeClassifier && valueObjectElement.second is Boolean) {
                return valueObject as List<Pair<ChatAttributeClassifier, Boolean>>
            }
        }
        return null
    }

    private fun createStringSelectionAttributeItem(inflater: LayoutInflater, attribute: ChatCollectionAttribute, inputLayoutResourceId: Int) {
        // Attribute view inflation
        val attributeWrapperView = inflater
            .inflate(R.layout.nchat_item_chat_attribute_wrapper, attributesView, false) as ChatAttributeWrapperView
        attributeWrapperView.setAttributeKey(attribute.key)
        attributeWrapperView.inflateInputView(inputLayoutResourceId)
        setTitle(attribute, attributeWrapperView)

        (attributeWrapperView.getInputView() as Spinner?)?.let { spinner ->
            val attributeAvailableValues: List<ChatAttributeClassifier> = attribute.attributeAvailableValues
            val adapter = StringSpinnerAdapter(
                context, -1, attributeAvailableValues, R.layout.nchat_prechat_dropdown_item, R.layout.nchat_prechat_dropdown_selected
            )
            spinner.adapter = adapter

            // Set input
            val attributeValueKey = attributeConnector?.getAttribute(attribute)
            attributeValueKey?.let {
                // Returns -1 when no available value has that key; the spinner then keeps its
                // default first position.
                val valuePosition = adapter.getPositionByKey(it.toString())
                if (valuePosition != -1) {
                    spinner.setSelection(valuePosition)
                }
            }

            // Android spinners report their initial selection once laid out, so the connector can
            // receive the first value's key without any user action.
            val spinnerOnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                    // position indexes the same list that was handed to the adapter, so the key
                    // matches the row shown.
                    attributeConnector?.setAttribute(attribute, attributeAvailableValues[position].key)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            spinner.onItemSelectedListener = spinnerOnItemSelectedListener
        }

        // Add view to container
        attributesView.addAttributeView(attributeWrapperView)
    }

    /**
     * Required attributes get the title, a space and an asterisk coloured with
     * nchat_required_attribute, for example "Email *".
     */
    private fun setTitle(attribute: ChatAttribute, attributeView: ChatAttributeWrapperView) {
        if (attribute.isRequired) {
            val spannableStringBuilder = SpannableStringBuilder()
            spannableStringBuilder.append(attribute.title).append(" ")
            val s = SpannableString("*")
            s.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.nchat_required_attribute)), 0, s.length, 0)
            spannableStringBuilder.append(s)
            attributeView.setSpannableTitle(spannableStringBuilder)
        } else {
            attributeView.setTitle(attribute.title)
        }
    }


    /**
     * Converts the field's text on every change and pushes it to the connector, so the connector
     * always holds the latest edit.
     */
    private inner class PrechatTextChangeListener (private val attribute: ChatAttribute) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable) {
            var value: Any? = editable.toString()
            when (attribute.type) {
                NUMBER -> try {
                    // "42" becomes 42, while "", "4.2" or a value past the Int range such as
                    // "99999999999" throws NumberFormatException and is stored as null.
                    value = Integer.parseInt(editable.toString())
                } catch (e: NumberFormatException) {
                    value = null
                }
                else -> {}
            }
            attributeConnector?.setAttribute(attribute, value)
        }
    }

    /**
     * The external store for attribute values: getAttribute supplies initial values and
     * setAttribute receives every edit and selection.
     */
    interface AttributeConnector {

        fun getAttribute(attribute: ChatAttribute): Any?

        fun setAttribute(attribute: ChatAttribute, value: Any?)

    }

    companion object {
        private val TAG = AttributeController::class.java.canonicalName
        /**
         * Key given to the main question wrapper, used to match errors from setErrors and
         * connector values to that field.
         */
        const val MAIN_ATTRIBUTE_KEY = "#main"
    }

}

/*
 * Shows a questionnaire as a RecyclerView list in which each ChatAttribute gets a row layout
 * chosen by its type, and collects the answers as strings keyed by attribute key. submitList
 * installs the attributes and resets every answer to an empty string. The holders then write into
 * the shared answers map through text watchers, spinner listeners or multiselect result flows, and
 * the host reads that map back through currentAnswers. phoneVerification clears all errors before
 * it checks phone lengths, while emailValidation only adds errors, so the phone check has to run
 * first or it wipes the email errors. Rows show errors from the errors map when they are bound
 * again, and that map can also come from outside through submitErrors.
 */
package ru.weldalix.chat.chatsdk.ui.questionnaire

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.TextView.BufferType.SPANNABLE
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType.*
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.model.attributes.ChatCollectionAttribute
import ru.weldalix.chat.chatsdk.model.attributes.ChatMultiselectAttribute
import ru.weldalix.chat.chatsdk.ui.attribute.StringSpinnerAdapter
import ru.weldalix.chat.chatsdk.ui.attribute.type.onPhoneMaskItem
import ru.weldalix.chat.chatsdk.ui.view.AttributeEditTextView
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectAdapter
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectAttributesHolder
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectView
import ru.weldalix.chat.chatsdk.util.ErrorConstant
import ru.weldalix.chat.chatsdk.util.ext.PHONE_LENGTH
import ru.weldalix.chat.chatsdk.util.ext.isEmail

/**
 * The adapter owns both maps and passes them by reference into every bind, so holders write
 * straight into the answers that the host later reads.
 */
class QuestionnaireAdapter(private val context: Context) :
    RecyclerView.Adapter<QuestionnaireAdapter.AttributeViewHolder>() {

    /**
     * Holds one answer per attribute key. After submitList it has a key for every attribute,
     * holding "" until the row writes a value.
     */
    private val currentAnswersMap = hashMapOf<String, String>()
    /**
     * This is a var because submitErrors replaces it with the caller's map; the validation methods
     * then clear and write that same map object.
     */
    private var currentAnswersErrorsMap = hashMapOf<String, String>()
    private var attributesList = emptyList<ChatAttribute>()

    /**
     * Exposes the live map itself rather than a snapshot, so a reader also sees later edits made
     * by the rows.
     */
    val currentAnswers: Map<String, String>
        get() = currentAnswersMap

    val answersErrorsMap: Map<String, String>
        get() = currentAnswersErrorsMap

    /**
     * viewType is the enum index produced by getItemViewType, which getAttributeView turns back
     * into a layout resource.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttributeViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val attributeLayout = getAttributeView(viewType)
        val view = inflater.inflate(attributeLayout, parent, false)

        return AttributeViewHolder(view)
    }

    /**
     * Each bind hands the holder the adapter's own maps, so the listeners installed there update
     * currentAnswersMap directly.
     */
    override fun onBindViewHolder(holder: AttributeViewHolder, position: Int) {
        holder.bind(
            context,
            attributesList[position],
            currentAnswersMap,
            currentAnswersErrorsMap
        )
    }

    override fun getItemCount(): Int = attributesList.size

    /**
     * Checks every EMAIL attribute and records an error for each answer that fails isEmail. It
     * neither clears old errors nor notifies the adapter, so its errors appear only when rows are
     * bound again. It returns false if any email failed.
     */
    fun emailValidation(): Boolean {
        // Serves only as a flag: it starts true and is set to false on the first failure, never
        // back to true.
        var isAllEmailsAreInValidState: MutableLiveData<Boolean> = MutableLiveData(true)
        attributesList.forEach { attribute ->
            if (attribute.type == EMAIL) {
                // A required email is always checked. An optional one is checked only when its
                // answer is non-empty, so an optional "" is skipped.
                val isAttributeNeedValidation = when {
                    attribute.isRequired -> {
                        true
                    }

                    !attribute.isRequired -> {
                        !currentAnswersMap[attribute.key].isNullOrEmpty()
                    }

                    else -> false
                }
                // When the key is missing, the answer is null and `null == false` is false, so a
                // missing answer records no error here.
                if (isAttributeNeedValidation && currentAnswersMap[attribute.key]?.isEmail() == false) {
                    isAllEmailsAreInValidState.value = false
                    // The attribute's own validation text wins; the generic constant is used only
                    // when that text is null or empty.
                    if (!attribute.validationErrorText.isNullOrEmpty()) {
                        currentAnswersErrorsMap[attribute.key] = attribute.validationErrorText.toString()
                    } else {
                        currentAnswersErrorsMap[attribute.key] = ErrorConstant.INVALID_EMAIL_PATTERN
                    }
                }
            }
        }
        return isAllEmailsAreInValidState.value ?: false
    }

    /**
     * Функция, подготавливающая и очищающая ошибки для дальнейшей валидации по шаблону поля ввода телефона
     */
    fun phoneVerification(): Boolean {
        var isAllNumbersAreInValidState: MutableLiveData<Boolean> = MutableLiveData(true)
        // This clears every error, including email errors and a map passed in through
        // submitErrors, so it must be the first check of a validation pass.
        currentAnswersErrorsMap.clear()
        attributesList.forEach { attribute ->
            if (attribute.isPhoneMaskNeeded) {
                // Example: an optional attribute whose answer is "" is skipped. A required
                // attribute with "" is checked, and its length 0 differs from PHONE_LENGTH, so it
                // gets an error.
                var isMaskActive = when {
                    (!attribute.isRequired && currentAnswersMap[attribute.key].isNullOrEmpty()) -> false
                    (attribute.isRequired) -> {
                        true
                    }

                    else -> true
                }
                // A missing key yields a null length, which also differs from PHONE_LENGTH and
                // therefore counts as an error.
                if (isMaskActive && currentAnswersMap[attribute.key]?.length != PHONE_LENGTH) {
                    if (!attribute.validationErrorText.isNullOrEmpty()) {
                        currentAnswersErrorsMap[attribute.key] = attribute.validationErrorText.toString()
                    } else {
                        currentAnswersErrorsMap[attribute.key] = ErrorConstant.INVALID_SIZE_NUMBER
                    }
                    // notifyDataSetChanged runs once for each failing attribute, inside the loop.
                    isAllNumbersAreInValidState.value = false
                    // Обновляем список, чтобы разнесли ошибку по местам
                    notifyDataSetChanged()
                }
            }
        }
        return isAllNumbersAreInValidState.value ?: false
    }

    /**
     * The list is assigned before clearOldData because clearOldData fills in keys from the new
     * list.
     */
    fun submitList(attributesList: List<ChatAttribute>) {
        this.attributesList = attributesList
        clearOldData()
        notifyDataSetChanged()
    }

    fun submitErrors(answersErrors: Map<String, String>) {
        // Any Map that is not a HashMap, such as the one from emptyMap(), makes this cast throw
        // ClassCastException. The map is kept by reference, so later validation clears and writes
        // the caller's map.
        currentAnswersErrorsMap = answersErrors as HashMap<String, String>
        notifyDataSetChanged()
    }

    /**
     * Drops answers and errors that belong to the previous list, then gives every new key an empty
     * answer. Because of this, validation sees "" rather than null for untouched rows.
     */
    private fun clearOldData() {
        currentAnswersErrorsMap.clear()
        currentAnswersMap.clear()

        attributesList.forEach { chatAttribute ->
            currentAnswersMap[chatAttribute.key] = ""
        }
    }

    /**
     * NUMBER shares the phone layout but is bound by the generic EditText branch in bind, because
     * only PHONE has its own branch there. Any type not listed falls back to the string layout and
     * logs a warning.
     */
    private fun getAttributeView(viewType: Int): Int {
        return when (ChatAttributeType.values()[viewType]) {
            STRING, PLACEHOLDER -> R.layout.nchat_questionnaire_attribute_string
            EMAIL -> R.layout.nchat_questionnaire_attribute_email
            PHONE, NUMBER -> R.layout.nchat_questionnaire_attribute_phone
            SELECT,
            RATING,
            STRING_SELECT -> R.layout.nchat_questionnaire_attribute_string_multiselect
            COLLECTION,
            STRING_COLLECTION -> R.layout.nchat_questionnaire_attribute_multiselect
            else -> {
                Log.w(TAG,
                      "Unexpected attribute ${ChatAttributeType.values()[viewType]}")
                R.layout.nchat_questionnaire_attribute_string
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // indexOf gives the enum's position, which getAttributeView reverses with
        // values()[viewType]; the two must use the same values() order.
        return ChatAttributeType.values().indexOf(attributesList[position].type)
    }

    /**
     * A holder is reused for different attributes, so each bind has to replace or detach listeners
     * that still point at the previous attribute's key.
     */
    class AttributeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /** The watcher that writes the text input into the answer of the attribute bound last. */
        private var inputWatcher: TextWatcher? = null

        @SuppressLint("SetTextI18n")
        private fun setupTitle(context: Context, attribute: ChatAttribute) {
            val title = itemView.findViewById<TextView>(R.id.title)
            title?.let {
               if (attribute.isRequired) {
                    val titleText = SpannableStringBuilder()
                    titleText.append(attribute.title).append(" ")
                    val requiredSymbols = SpannableString("*")
                    // The span covers the whole one-character star string, from 0 to its length.
                    requiredSymbols.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.nchat_required_attribute)),
                                                                                           0,
                                                                 requiredSymbols.length,
                                                                                       0);
                    titleText.append(requiredSymbols)
                    title.setText(titleText, SPANNABLE)
                } else {
                    title.setText(attribute.title)
                }
            }
        }

        /**
         * Shows the stored message for this key, or hides the view and empties its text so a
         * reused row keeps no stale error.
         */
        private fun setupError(attribute: ChatAttribute, currentAnswersErrorsMap: Map<String, String>) {
            itemView.findViewById<TextView>(R.id.input_error_text)?.let { error ->
                if (currentAnswersErrorsMap.contains(attribute.key)) {
                    error.visibility = View.VISIBLE
                    // Передаем текст valdiation error по ключу айтема, если такой есть
                    error.text = currentAnswersErrorsMap[attribute.key]
                } else {
                    error.visibility = View.GONE
                    // Иначе очищаем текст
                    error.text = ""
                }
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(
            context: Context,
            attribute: ChatAttribute,
            currentAnswersMap: MutableMap<String, String>,
            currentAnswersErrorsMap: Map<String, String>
        ) {
            // The title and error are set for every type before the type-specific input is wired.
            setupTitle(
                context,
                attribute
            )
            setupError(
                attribute,
                currentAnswersErrorsMap
            )

            when (attribute.type) {
                SELECT, RATING, STRING_SELECT -> {

                    // The cast and the `!!` throw when a select-type attribute is not a
                    // ChatCollectionAttribute or has no available values.
                    itemView.findViewById<Spinner>(R.id.chat_attribute_select)?.let { spinner ->
                        spinner.adapter = StringSpinnerAdapter(
                            context,
                            -1,
                            (attribute as ChatCollectionAttribute).attributeAvailableValues!!,
                            R.layout.nchat_questionnaire_dropdown_item,
                            R.layout.nchat_questionnaire_dropdown_selected,
                        )

                        // Сохраняем выбранное значение в ответы
                        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            // Stores the chosen item's string form as the answer. Android's
                            // Spinner also reports its initial selection after the adapter is set,
                            // so the first item can become the answer before any user choice. A
                            // new listener replaces the old one on each bind.
                            override fun onItemSelected(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                currentAnswersMap[attribute.key] =
                                    parent?.getItemAtPosition(position)?.toString() ?: ""
                            }

                            // Leaves the last stored answer unchanged.
                            override fun onNothingSelected(parent: AdapterView<*>?) {
                            }
                        }
                    }
                }

                COLLECTION, STRING_COLLECTION -> {
                    // The cast throws if a collection-type attribute is not a
                    // ChatMultiselectAttribute.
                    val multiselectAttribute = attribute as ChatMultiselectAttribute
                    when (multiselectAttribute.selectedAttributes) {
                        // With no values the row is left unwired, and its answer keeps whatever
                        // value it had, "" after submitList.
                        null -> {
                            Log.w(TAG,
                                  "Multiselect attribute ${multiselectAttribute.key} values == null. Reject create multi selection item.")
                        }

                        else -> {
                            // The adapter and the attributes holder are given the same
                            // selectedAttributes list.
                            itemView.findViewById<MultiSelectView>(R.id.multiselect_view)?.let { multiSelect ->
                                multiSelect.setAdapter(MultiSelectAdapter(context,
                                                                          -1,
                                                                          multiselectAttribute.selectedAttributes!!))
                                multiSelect.setAttributesHolder(MultiSelectAttributesHolder(multiselectAttribute.selectedAttributes!!,
                                                                                            context.resources.getString(
                                                                                                R.string.nchat_questionnaire_multiselect_attributes_divider))
                                    .also {
                                        // The results are collected on the main thread, where the
                                        // answers are read and written.
                                        it.observeSelectedAttributesResult()
                                            .onEach { selected ->
                                                multiselectAttribute.selectedAttributes = selected
                                                // Each emission is written back to the attribute, so
                                                // a later bind starts from the last selection. The
                                                // answer joins the keys of the checked pairs.
                                                // Example: [(a,true),(b,false),(c,true)] gives
                                                // "a|c".
                                                currentAnswersMap[multiselectAttribute.key] =
                                                    selected.filter { it.second }
                                                        .joinToString("|") { item ->
                                                            return@joinToString item.first.key
                                                        }
                                            }
                                            .launchIn(CoroutineScope(Dispatchers.Main))
                                    })
                            }
                        }
                    }
                }

                PHONE -> {
                    // Clearing first matters, because a reused row still carries watchers bound to
                    // another attribute's key, and the setText below would otherwise copy this
                    // answer into that other key.
                    itemView.findViewById<AttributeEditTextView>(R.id.input)?.let { phoneInputView ->
                        // clear old attached listener
                        phoneInputView.clearTextChangedListeners()

                        if (attribute.isPhoneMaskNeeded) {
                            // This is called before the watcher is added, so any text change it
                            // makes is not yet seen by the watcher added below.
                            onPhoneMaskItem(
                                attribute,
                                phoneInputView
                            )

                            phoneInputView.addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    count: Int,
                                    after: Int
                                ) {
                                }

                                override fun onTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) {
                                }

                                override fun afterTextChanged(s: Editable?) {
                                    if (s == null) {
                                        return
                                    }

                                    // The answer is taken from attribute.valueObject, not from the
                                    // typed text s, so phoneVerification measures the string form
                                    // of that value.
                                    currentAnswersMap[attribute.key] = attribute.valueObject.toString()
                                }
                            })
                        } else {
                            // set input result to answersMap, after the text of this attribute's answer
                            phoneInputView.setText(currentAnswersMap[attribute.key])
                            phoneInputView.addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    count: Int,
                                    after: Int
                                ) {
                                }

                                override fun onTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) {
                                }

                                override fun afterTextChanged(s: Editable?) {
                                    if (s == null) {
                                        return
                                    }

                                    // The `!!` throws if the attribute key is null.
                                    currentAnswersMap[attribute.key!!] = s.toString()
                                }
                            })
                        }
                    }
                }

                else -> {
                    // else attribute input view is EditText. Set input result to answersMap. A
                    // recycled row drops the watcher and text of the attribute it showed before.
                    itemView.findViewById<EditText>(R.id.input)?.apply {
                        // This removes the watcher from the previous bind before the text is
                        // restored, so the old attribute's answer is not overwritten. On the first
                        // bind inputWatcher is null.
                        removeTextChangedListener(inputWatcher)
                        setText(currentAnswersMap[attribute.key])
                    }?.addTextChangedListener(object :
                        TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {

                        }

                        override fun afterTextChanged(s: Editable?) {
                            if (s == null) {
                                return
                            }

                            // The watcher is stored in inputWatcher through also, so the next bind
                            // of this holder can remove it.
                            currentAnswersMap[attribute.key!!] = s.toString()
                        }
                    }.also { inputWatcher = it })
                }
            }
        }
    }

    companion object {
        /**
         * The class's canonical name serves as the log tag for the warnings written by
         * getAttributeView and by the multiselect branch of bind.
         */
        private val TAG = QuestionnaireAdapter::class.java.canonicalName
    }

}

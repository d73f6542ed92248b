/*
 * Adds a phone-number mask to an EditText tied to a ChatAttribute, keeping only the digits in
 * attribute.valueObject and rebuilding the shown text from them. The three TextWatcher callbacks
 * share captured locals: beforeTextChanged decides whether the edit counts and records the cursor,
 * onTextChanged adds or removes digits in the stored value, and afterTextChanged replaces the
 * whole text with the stored value run through phoneFormatter.
 */
package ru.weldalix.chat.chatsdk.ui.attribute.type

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.util.setCursorPosition
import ru.weldalix.chat.chatsdk.util.ext.PHONE_LENGTH
import ru.weldalix.chat.chatsdk.util.ext.phoneFormatter

/**
 * Character class that matches any non-digit and is used to strip the formatting.
 */
const val onlyDigitPattern = "[^\\d]"

fun onPhoneMaskItem(attribute: ChatAttribute, inputView: EditText) {
    //Устанавливаем значение по умолчанию
    val savedValue = attribute.valueObject?.toString()
    if (!savedValue.isNullOrEmpty()) {
        inputView.setText(savedValue.phoneFormatter(false))
    } else {
        // An empty value starts the field with the country prefix, so edits before index 2 fall
        // inside it.
        inputView.setText("+7")
    }
    //Форматируем номер телефона при вводе
    var isChangeNeeded = true
    var isBracerNeeded = false
    var cursorPosition = -1
    inputView.addTextChangedListener(
        object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Detaching first stops the replace below from calling this watcher again.
                inputView.removeTextChangedListener(this)

                val originalLength = s.length
                s.replace(
                    0, originalLength,
                    (attribute.valueObject?.toString() ?: "").phoneFormatter(isBracerNeeded)
                )

                // setPosition keeps the saved cursor from going past the new, possibly shorter
                // text.
                inputView.setSelection(setPosition(cursorPosition, s.length))
                inputView.addTextChangedListener(this)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                isBracerNeeded = false
                // Removing or replacing a single ' ' or '(' is ignored, so afterTextChanged puts
                // the formatted stored number back unchanged.
                isChangeNeeded = changePrefixCheck(count, if (count == 1) s[start] else null)
                cursorPosition =
                    setCursorPosition(count == 0, start, if (count == 1) s[start] else null)
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Edits inside the "+7" prefix, or skipped ones, leave the stored value as it was,
                // so the reformat undoes them.
                if (start >= 2 && isChangeNeeded) {
                    if (count != 0) {
                        isBracerNeeded =
                            phoneBracerNeededCheck(s, start, attribute.valueObject?.toString(), count)
                        attribute.valueObject =
                            s.toString().onAddingToPhone(
                                start,
                                attribute.valueObject?.toString(),
                                count,
                                isBracerNeeded
                            )
                    } else {
                        // No inserted characters means a deletion, and the stored digits are taken
                        // again from the text that is left.
                        attribute.valueObject = s.onDeletingFromPhone()
                    }
                } else {
                    isChangeNeeded = false
                }
            }
        }
    )
}

/**
 * False only when exactly one character is involved and it is a space or an opening bracket.
 */
fun changePrefixCheck(count: Int, s: Char?): Boolean {
    return !(count == 1 && (s != null && s == ' ' || s != null && s == '('))
}

fun phoneBracerNeededCheck(
    s: CharSequence,
    start: Int,
    savedNumber: String?,
    count: Int
): Boolean {
    // True only when a single 7 or 8 is typed as the first digit of an empty number.
    return (s[start] == '7' || s[start] == '8') && savedNumber.isNullOrEmpty() && count == 1
}

fun String.onAddingToPhone(
    start: Int,
    savedNumber: String?,
    count: Int,
    isBracerNeeded: Boolean
): String {
    // A paste of several characters drops a leading 7 or 8, or a two-character prefix starting
    // with '+', at the insertion point.
    val cleanString: String = if (count > 1) {
        // Example: pasting "89001234567" after "+7" gives "+789001234567", and dropping the '8' at
        // start leaves the digits "79001234567".
        if (this[start] == '7' || this[start] == '8') {
            toString().subSequence(
                0,
                start
            ).toString() + toString().subSequence(start + 1, this.length).toString()
        } else if (this[start] == '+') {
            toString().subSequence(0, start).toString() + toString().subSequence(
                start + 2,
                this.length
            ).toString()
        } else {
            toString()
        }.replace(onlyDigitPattern.toRegex(), "")
    } else {
        replace(onlyDigitPattern.toRegex(), "")
    }


    val cleanStringBuilder = StringBuilder(cleanString)
    // The result always begins with a country digit.
    if (!cleanStringBuilder.startsWith("7") && !cleanStringBuilder.startsWith("8")) {
        cleanStringBuilder.insert(0, '7')
    }

    if (!isBracerNeeded) {
        // Example: typing '8' into an empty "+7" gives the digits "78", and with isBracerNeeded
        // the second digit is dropped, leaving "7".
        if ((savedNumber.isNullOrEmpty() || savedNumber == "7") && (cleanStringBuilder.startsWith(
                "77"
            ) || cleanStringBuilder.startsWith("78")) && count > 1
        ) {
            cleanStringBuilder.deleteCharAt(1)
        }
    } else cleanStringBuilder.deleteCharAt(1)

    // Longer input is cut to PHONE_LENGTH digits.
    return if (cleanStringBuilder.length > PHONE_LENGTH)
        cleanStringBuilder.substring(0, PHONE_LENGTH)
    else cleanStringBuilder.toString()

}

fun CharSequence.onDeletingFromPhone(): String {
    val cleanString: String = replace(onlyDigitPattern.toRegex(), "")
    val cleanStringBuilder = StringBuilder(cleanString)
    // A lone remaining digit, such as "7" from "+7", clears the stored value to "".
    return if (cleanStringBuilder.length > 1) cleanStringBuilder.toString() else ""
}

/**
 * Returns the smaller of the saved cursor and the text length.
 */
fun setPosition(cursorPosition: Int, index: Int) =
    if (cursorPosition >= index) index else cursorPosition

/*
 * Formats a partly typed number into the mask "+7 (XXX) XXX-XX-XX". Each separator is inserted
 * only once enough characters exist, so the function can run on every edit.
 */
package ru.weldalix.chat.chatsdk.util.ext

const val PHONE_LENGTH = 11

internal fun String.phoneFormatter(isNeededAddBracer: Boolean): String {
    val resultPhon = StringBuilder(this)
    when {
        resultPhon.isNotEmpty() -> {
            // A leading 8 or 7 becomes "+7", other input gets "+7" prepended, and a leading "+" is
            // kept.
            if (resultPhon[0] == '8' || resultPhon[0] == '7') {
                resultPhon.replace(0, 1, "+7")
            }
            if (resultPhon[0] != '+') {
                resultPhon.insert(0, "+7")
            }

            // Trace: "89161234567" becomes "+79161234567", then "+7 (9161234567", then "+7 (916)
            // 1234567", then "+7 (916) 123-4567", and finally "+7 (916) 123-45-67".
            if (resultPhon.length > 2 || isNeededAddBracer) {
                resultPhon.insert(2, ' ')
            }

            if (resultPhon.length > 3 || isNeededAddBracer) {
                resultPhon.insert(3, '(')
            }

            if (resultPhon.length > 7) {
                resultPhon.insert(7, ')')
                resultPhon.insert(8, ' ')
            }

            if (resultPhon.length > 12) {
                resultPhon.insert(12, '-')
            }

            // PHONE_LENGTH + 4 is 15, so the second dash appears only once the text passes 15
            // characters.
            if (resultPhon.length > PHONE_LENGTH + 4) {
                resultPhon.insert(15, '-')
            }
        }

        else -> {
            // Empty input gives "+7", or "+7 (" when brackets are requested.
            resultPhon.insert(0, "+7")
            if (isNeededAddBracer) {
                resultPhon.insert(2, " (")
            }
        }
    }

    return resultPhon.toString()
}

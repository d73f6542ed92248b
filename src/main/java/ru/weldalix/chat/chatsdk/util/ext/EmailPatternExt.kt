/*
 * Checks that the whole string looks like an email: non-space text, "@", more text, a dot and more
 * text.
 */
package ru.weldalix.chat.chatsdk.util.ext

import java.util.regex.Pattern

private val emailAddress = Pattern.compile("\\S+@\\S+\\.\\S+")

internal fun String.isEmail(): Boolean {
    return emailAddress.matcher(this).matches()
}

/*
 * Error texts for phone-number length and email-format validation failures.
 */
package ru.weldalix.chat.chatsdk.util

class ErrorConstant {
    companion object {
        const val INVALID_SIZE_NUMBER = "size less than 11"
        const val INVALID_EMAIL_PATTERN = "invalid email pattern"
    }
}

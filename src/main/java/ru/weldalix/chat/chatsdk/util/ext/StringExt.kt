/*
 * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex digits. padStart restores
 * leading zeros that BigInteger drops.
 */
package ru.weldalix.chat.chatsdk.util.ext

import java.math.BigInteger
import java.security.MessageDigest

internal fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}

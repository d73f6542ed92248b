/*
 * Converts 16-bit samples to little-endian bytes, low byte first, so 0x1234 becomes 0x34, 0x12.
 * Each source element is zeroed as it is read, which leaves the input array cleared.
 */
package ru.weldalix.chat.chatsdk.util.ext

import kotlin.experimental.and

@Suppress("MagicNumber")
internal fun ShortArray.toByteArray(): ByteArray {
    val bytes = ByteArray(size * 2)
    for (i in indices) {
        bytes[i * 2] = (this[i] and 0x00FF).toByte()
        bytes[i * 2 + 1] = (this[i].toInt() shr 8).toByte()
        this[i] = 0
    }
    return bytes
}

/*
 * Provides two TextView helpers. One applies a movement method except in one skipped combination.
 * The other trims text from the front and prefixes "..." when a start ellipsis is set and the
 * laid-out text fills maxLines.
 */
package ru.weldalix.chat.chatsdk.util.ext

import android.os.Build
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.widget.TextView

internal fun TextView.trySetMovementMethod(movementMethod: MovementMethod) {
    // A LinkMovementMethod on selectable text is skipped below API 23. Any other method,
    // non-selectable text, or API 23 and later is applied.
    if (movementMethod !is LinkMovementMethod || !isTextSelectable || Build.VERSION.SDK_INT >= 23) {
        setMovementMethod(movementMethod)
    }
}

internal fun TextView.ellipsizeTextStart() {
    ellipsize?.let { textTruncateAt ->
        if (textTruncateAt == TextUtils.TruncateAt.START) {
            // layout is null before the first layout pass, and then the text is left unchanged.
            layout?.let { layout ->
                if (layout.lineCount >= maxLines) {
                    val textContent = text
                    text = "..." + textContent.subSequence(
                        this.text.length - layout.getLineStart(maxLines) + 3,
                        textContent.length
                    ).toString()
                }
            }
        }
    }
}

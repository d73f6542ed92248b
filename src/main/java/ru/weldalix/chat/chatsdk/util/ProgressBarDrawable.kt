package ru.weldalix.chat.chatsdk.util

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.annotation.ColorInt

/**
 * Установка цвета для отображения процесса загрузки
 *
 * @param color код значения цвета
 */
internal fun ProgressBar.setIndeterminateTintCompat(@ColorInt color: Int) {
    // A single-colour list applies the same tint in every view state.
    indeterminateTintList = ColorStateList.valueOf(color)
}

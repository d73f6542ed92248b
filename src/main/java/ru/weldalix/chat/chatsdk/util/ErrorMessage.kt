package ru.weldalix.chat.chatsdk.util

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.widget.Toast
import kotlin.math.roundToInt
import ru.weldalix.chat.chatsdk.R

/**
 * Отвечает за отображение сообщений ошибок и предупреждений в интерфейсе
 */
object ErrorMessage {

    private val TAG = ErrorMessage::class.java.canonicalName

    /**
     * Метод, отвечающий за создание Toast с переданными параметрами. При повторном вызове,
     * отменяет отображение последнего Toast.
     *
     * @param context Контекст, используемый для создания Toast.
     * @param message Сообщение, которое нужно отобразить в Toast.
     */
    fun show(context: Context, message: String) {
        // Отменяем последний отображаемый Toast, если такой существует
        lastErrorToast?.cancel()
        val theme = context.theme
        val yOffset = TypedValue()
        // Получаем значение отступа по оси Y из текущей темы
        theme.resolveAttribute(R.attr.nchat_toast_error_message_offset_y, yOffset, true)
        // The theme dimension is converted to pixels and rounded, e.g. 24dp at density 2.0 gives
        // 48px.
        val offset =
            yOffset.getDimension(context.resources.displayMetrics).roundToInt()
        // Получаем значение гравитации Toast из текущей темы
        val toastGravity = TypedValue()
        theme.resolveAttribute(R.attr.nchat_toast_error_message_gravity, toastGravity, true)
        // Raw integer of the attribute, passed directly as Gravity flags.
        val gravity = toastGravity.data
        // Failures while creating or showing are logged and not rethrown to the caller.
        try {
            // Создаём Toast с заданным сообщением, гравитацией и отступом
            val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
            toast.setText(message)
            toast.setGravity(gravity, 0, offset)
            toast.show()
            // Stored only after show succeeds, so a failed attempt keeps the earlier toast for
            // cancelling.
            lastErrorToast = toast
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Exception when try show error message toast: ${e.localizedMessage}")
        }
    }

    /**
     * Holds one toast at a time so the next call can cancel it.
     */
    private var lastErrorToast: Toast? = null
}

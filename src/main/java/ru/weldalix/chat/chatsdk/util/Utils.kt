package ru.weldalix.chat.chatsdk.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.UUID
import ru.weldalix.chat.chatsdk.R

/**
 * Static helpers shared by the Java and Kotlin parts of the SDK.
 */
object Utils {

    /** Value of the theme enum nchat_record_available_type that turns voice messages on. */
    private const val RECORD_AVAILABLE_TYPE_VOICE_MESSAGES = 1

    private const val BYTES_IN_KILOBYTE = 1024.0

    @JvmStatic
    fun guid(): String = UUID.randomUUID().toString()

    /**
     * Voice records are put into the message list only when the theme enables voice messages.
     */
    @JvmStatic
    fun allowShowRecordMessage(context: Context): Boolean =
        getTypedValue(context, R.attr.nchat_record_available_type)?.data == RECORD_AVAILABLE_TYPE_VOICE_MESSAGES

    /**
     * Puts each item of [source] in place of the item of [target] that [matcher] pairs it with
     * (called with the source item first, then the target item, which may be a placeholder) and
     * appends the unmatched ones. Returns the positions in [target] that were replaced by a
     * different item or appended.
     */
    @JvmStatic
    fun <T> mergeLists(target: MutableList<T>, source: List<T>, matcher: (sourceItem: T, targetItem: T) -> Boolean): Set<Int> {
        val changedIndexes = LinkedHashSet<Int>()
        for (newItem in source) {
            val index = target.indexOfFirst { matcher(newItem, it) }
            if (index == -1) {
                target.add(newItem)
                changedIndexes.add(target.size - 1)
            } else if (target[index] != newItem) {
                target[index] = newItem
                changedIndexes.add(index)
            }
        }
        return changedIndexes
    }

    @JvmStatic
    fun isPermissionGranted(context: Context?, permission: String): Boolean =
        context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun isGrantResultGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /** The string of a theme attribute, or null when the theme does not set it. */
    @JvmStatic
    fun getStringFromTheme(context: Context?, @AttrRes attr: Int): String? =
        getTypedValue(context, attr)?.string?.toString()

    /** False when the theme does not set the attribute. */
    @JvmStatic
    fun getBooleanFromTheme(context: Context?, @AttrRes attr: Int): Boolean =
        (getTypedValue(context, attr)?.data ?: 0) != 0

    /** 0 when the theme does not set the attribute. */
    @JvmStatic
    fun getIntegerFromTheme(context: Context?, @AttrRes attr: Int): Int =
        getTypedValue(context, attr)?.data ?: 0

    @JvmStatic
    fun dp2px(resources: Resources, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        activity ?: return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Size in the largest unit that keeps the value at 1 or more, e.g. 1536 bytes give "1,5 КБ".
     */
    @JvmStatic
    fun humanReadableByteCount(bytes: Long, resources: Resources): String {
        val units = intArrayOf(
            R.string.nchat_file_size_b,
            R.string.nchat_file_size_kb,
            R.string.nchat_file_size_mb,
            R.string.nchat_file_size_gb
        )
        if (bytes < BYTES_IN_KILOBYTE) {
            return "$bytes ${resources.getString(units[0])}"
        }
        var value = bytes.toDouble()
        var unit = 0
        while (value >= BYTES_IN_KILOBYTE && unit < units.size - 1) {
            value /= BYTES_IN_KILOBYTE
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, resources.getString(units[unit]))
    }

    /** Online means an active Wi-Fi or cellular network, as the chat screen checks it. */
    @JvmStatic
    fun isOnline(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /** Set by a test app under [Constants.DATE_DIVIDER_IN_DEBUG_MODE] in the SDK's preferences. */
    @JvmStatic
    fun isDateDividerInDebugMode(context: Context): Boolean =
        context.getSharedPreferences(Constants.NCC_CHAT_SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(Constants.DATE_DIVIDER_IN_DEBUG_MODE, false)

    @JvmStatic
    fun getFileProviderAuthority(context: Context): String = Constants.FILE_PROVIDER_AUTHORITY

    @JvmStatic
    fun copyTextToClipboard(context: Context, label: String, text: String?) {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    private fun getTypedValue(context: Context?, @AttrRes attr: Int): TypedValue? {
        val typedValue = TypedValue()
        return if (context?.theme?.resolveAttribute(attr, typedValue, true) == true) typedValue else null
    }
}

/*
 * Adapts a list of ChatAttributeClassifier items for a spinner, showing each item's title in one
 * layout for dropdown rows and another for the selected item, and maps a key back to its list
 * position.
 */
package ru.weldalix.chat.chatsdk.ui.attribute

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier

class StringSpinnerAdapter(
    context: Context,
    resource: Int,
    private val values: List<ChatAttributeClassifier>,
    @LayoutRes private val dropDownItemRes: Int,
    @LayoutRes private val selectedItemRes: Int
) : ArrayAdapter<ChatAttributeClassifier>(context, resource, values) {

    /**
     * A new view is inflated on every call and convertView is ignored; the layout's root must be a
     * TextView or the cast throws.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(dropDownItemRes, parent, false) as TextView
        getItem(position)?.let { view.text = it.title }
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        val view =
            LayoutInflater.from(context).inflate(selectedItemRes, parent, false) as TextView

        getItem(position)?.let { view.text = it.title }
        return view
    }

    /**
     * Returns -1 when no item's key matches, so callers must check before selecting.
     */
    fun getPositionByKey(key: String) = values.indexOfFirst { itemKey ->
        TextUtils.equals(key, itemKey.key)
    }
}

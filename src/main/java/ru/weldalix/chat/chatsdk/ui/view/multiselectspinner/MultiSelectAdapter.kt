/*
 * Backs a token autocomplete list of classifier and selected-flag pairs. It filters entries by
 * title or key. Each row is rendered as a MultiSelectItem whose selected state follows the pair's
 * second value.
 */
package ru.weldalix.chat.chatsdk.ui.view.multiselectspinner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.tokenautocomplete.FilteredArrayAdapter

import java.util.Locale

import kotlin.Pair

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier

internal class MultiSelectAdapter(
    context: Context, resource: Int, values: List<Pair<ChatAttributeClassifier, Boolean>>
) : FilteredArrayAdapter<Pair<ChatAttributeClassifier, Boolean>>(context, resource, values) {
    /**
     * Case-insensitive substring match in the default locale on the title or the key. Example:
     * mask "ab" keeps title "Cab" or key "ABC". An empty mask keeps every entry.
     */
    override fun keepObject(obj: Pair<ChatAttributeClassifier, Boolean>, mask: String): Boolean {
        val keepByTitle = obj.first.title.lowercase(Locale.getDefault()).contains(mask.lowercase(Locale.getDefault()))
        return keepByTitle || obj.first.key.lowercase(Locale.getDefault())
            .contains(mask.lowercase(Locale.getDefault()))
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Dropdown rows are always inflated fresh and ignore convertView.
        val itemView = LayoutInflater.from(context).inflate(
            R.layout.nchat_multiselect_item,
            parent,
            false
        ) as MultiSelectItem
        // A null item leaves the row with no text or state set.
        getItem(position)?.let { item ->
            itemView.text = item.first.title
            if (item.second) {
                itemView.setSelected()
            } else {
                itemView.setUnselected()
            }
        }

        return itemView
    }

    /**
     * Reuses convertView when given, and the cast requires it to be a MultiSelectItem.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): MultiSelectItem {
        val itemView = if (convertView == null) {
            LayoutInflater.from(context).inflate(
                R.layout.nchat_multiselect_item,
                parent,
                false
            ) as MultiSelectItem
        } else {
            convertView as MultiSelectItem
        }
        getItem(position)?.let { item ->
            itemView.text = item.first.title
            if (item.second) {
                itemView.setSelected()
            } else {
                itemView.setUnselected()
            }
        }

        return itemView
    }
}

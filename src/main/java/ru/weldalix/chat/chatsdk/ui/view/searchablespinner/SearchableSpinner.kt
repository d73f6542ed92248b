/*
 * Replaces the spinner's drop-down with a searchable dialog: performClick lists the adapter's
 * items as text under a search field and, on a tap, maps the row back to the adapter position,
 * selects it and calls the stored listener. That listener never reaches the base spinner, so
 * setSelection calls made elsewhere do not fire it. Title and button text apply only to dialogs
 * opened after they are set.
 */
package ru.weldalix.chat.chatsdk.ui.view.searchablespinner

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner that opens a dialog with a search field over its items instead of a drop-down. Only a
 * pick in that dialog selects an item and reaches the item selected listener.
 */
class SearchableSpinner : AppCompatSpinner {

    private var title: String? = null
    private var positiveButton: String? = null
    private var itemSelectedListener: AdapterView.OnItemSelectedListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setTitle(title: String) {
        this.title = title
    }

    fun setPositiveButton(positiveButton: String) {
        this.positiveButton = positiveButton
    }

    override fun setOnItemSelectedListener(listener: AdapterView.OnItemSelectedListener?) {
        itemSelectedListener = listener
    }

    override fun performClick(): Boolean {
        // No adapter gives a count of 0 and an empty list; items are shown, filtered and matched
        // by their toString text.
        val items = (0 until (adapter?.count ?: 0)).map { adapter.getItem(it).toString() }
        // The adapter gets a copy, so items stays the full list that tapped rows are looked up in.
        val listAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items.toMutableList())
        val search = EditText(context)
        val list = ListView(context).apply { adapter = listAdapter }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(list)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(positiveButton, null)
            .show()
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                listAdapter.filter.filter(s)
            }
        })
        list.onItemClickListener = AdapterView.OnItemClickListener { _, view, position, _ ->
            // Positions of the filtered list are mapped back to the spinner's own items.
            val itemPosition = items.indexOf(listAdapter.getItem(position))
            // E.g. Москва, Минск, Омск filtered by «ом» leave Омск at row 0, found at index 2;
            // equal texts map to the first of them.
            setSelection(itemPosition)
            itemSelectedListener?.onItemSelected(this, view, itemPosition, adapter.getItemId(itemPosition))
            dialog.dismiss()
        }
        // Not calling super keeps the built-in drop-down from opening.
        return true
    }
}

/*
 * RecyclerView adapter that shows chat suggestions as text rows separated by dividers and passes a
 * tapped suggestion to a single listener. setChatSuggestionList replaces the whole list and
 * rebinds every row.
 */
package ru.weldalix.chat.chatsdk.ui.suggestion

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.ChatSuggestion

internal class SuggestionsAdapter : RecyclerView.Adapter<SuggestionHolder>() {
    private var chatSuggestionList: List<ChatSuggestion> = emptyList()
    private var suggestionClickListener: ((ChatSuggestion) -> Unit)? = null

    init {
        // Ids come from getItemId, so rows keep their identity across full refreshes.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val inflatedView = layoutInflater.inflate(R.layout.nchat_item_chat_message_suggestion, parent, false)
        return SuggestionHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: SuggestionHolder, position: Int) {
        val chatSuggestion = chatSuggestionList[position]
        holder.textView.text = chatSuggestion.text
        // The listener field is read at tap time, so a listener set later still applies. A null
        // listener makes the tap do nothing.
        holder.itemView.setOnClickListener { suggestionClickListener?.invoke(chatSuggestion) }
        holder.dividerView.visibility = when {
            // The last row hides its divider but keeps its space. For example, with 3 items only
            // position 2 is INVISIBLE.
            position == itemCount - 1 -> View.INVISIBLE
            else -> View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return chatSuggestionList.size
    }

    override fun getItemId(position: Int): Long {
        // A null suggestId falls back to RecyclerView.NO_ID.
        return chatSuggestionList[position].suggestId ?: super.getItemId(position)
    }

    fun setChatSuggestionList(chatSuggestionList: List<ChatSuggestion>) {
        this.chatSuggestionList = chatSuggestionList
        notifyDataSetChanged()
    }

    fun setSuggestionClickListener(suggestionClickListener: ((ChatSuggestion) -> Unit)?) {
        this.suggestionClickListener = suggestionClickListener
    }
}

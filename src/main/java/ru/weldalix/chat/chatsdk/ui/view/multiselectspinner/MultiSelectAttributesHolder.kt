package ru.weldalix.chat.chatsdk.ui.view.multiselectspinner

import kotlin.Pair

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier

/**
 * Tracks a selected flag per attribute and publishes both the full list and the joined titles of
 * selected items after every change.
 */
internal class MultiSelectAttributesHolder(
    allAttributesList: List<Pair<ChatAttributeClassifier, Boolean>>,
    private val titlesDivider: String = ", "
) {
    /**
     * Changes go to this copy, so the list passed in is not modified.
     */
    private val allAttributesListMutable = allAttributesList.toMutableList()

    // using SharedFlow and not StateFlow because we need opportunity to re-emit non changed list
    private val selectedAttributesSharedFlow =
        MutableSharedFlow<List<Pair<ChatAttributeClassifier, Boolean>>>(
            replay = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    /**
     * With replay 1 and DROP_OLDEST, tryEmit never fails and a new collector receives the latest
     * value at once.
     */
    private val selectedTitlesSharedFlow = MutableSharedFlow<String>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    init {
        // Publishes the initial state, so collectors get a value before any selection changes.
        emitSelectedList()
    }

    fun observeSelectedAttributesResult(): Flow<List<Pair<ChatAttributeClassifier, Boolean>>> {
        return selectedAttributesSharedFlow
    }

    fun observeSelectedTitlesResult(): Flow<String> {
        return selectedTitlesSharedFlow
    }

    /**
     * Mark the element at the given position as selected
     */
    fun onSelectItem(position: Int) {
        // Position must be a valid index or this throws. Selecting an already selected item emits
        // nothing.
        val item = allAttributesListMutable[position]
        if (!item.second) {
            allAttributesListMutable[position] = Pair(item.first, true)
            emitSelectedList()
        }
    }

    /**
     * Mark the element at the given position as unselected
     */
    fun onUnselectItem(position: Int) {
        val item = allAttributesListMutable[position]
        if (item.second) {
            allAttributesListMutable[position] = Pair(item.first, false)
            emitSelectedList()
        }
    }

    /**
     * Emit list of all items and joined titles of the selected ones
     */
    private fun emitSelectedList() {
        selectedAttributesSharedFlow.tryEmit(allAttributesListMutable)
        val selectedList = allAttributesListMutable.filter { it.second }
        // Selected titles "A" and "C" with the default divider give "A, C". With nothing selected,
        // an empty string is emitted.
        selectedTitlesSharedFlow.tryEmit(selectedList.joinToString(titlesDivider) { it.first.title })
    }
}

package ru.weldalix.chat.chatsdk.ui

import android.app.Activity
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Class for creating viewHolder for items and binding them
 * to data
 *
 * @param <VH>  type of viewHolder
 * @param <ITEM> type of data items in list, array, etc
 */
abstract class BaseBinder<VH : RecyclerView.ViewHolder, ITEM>
/**
 * The binder keeps a strong reference to this Activity, so it should not outlive it.
 */
constructor(protected var activityContext: Activity) {

    /**
     * Create new ViewHolder of specified type for item.
     *
     * @param parent parent viewGroup
     * @return new viewHolder for item
     */
    abstract fun newViewHolder(parent: ViewGroup): VH

    /***
     * Bind viewHolder to list item that located at specified
     * position
     *
     * @param holder   specified viewHolder
     * @param item specified item of data
     * @param position position in data array
     */
    abstract fun bindViewHolder(holder: VH, item: ITEM, position: Int)

}

/*
 * A RecyclerView adapter that leaves each row's layout, holder and binding to its ListItem.
 * setItems diffs the new list against the old one so that only changed rows update.
 */
package com.evrovia.allpointsrewards.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/** Shows any list of [ListItem]s: each row is inflated, held and bound by its item. */
class UniversalListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only setItems replaces this list. Nothing changes it in place.
     */
    private var items: List<ListItem> = emptyList()

    fun setItems(items: List<ListItem>) {
        val old = this.items
        this.items = items
        // Rows match when their class and itemId match, and they rebind when equals differs. The
        // updates are dispatched after items is set, so the adapter's callbacks see the new list.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = items.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                old[oldPosition].javaClass == items[newPosition].javaClass && old[oldPosition].itemId == items[newPosition].itemId
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] == items[newPosition]
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    /**
     * The layout resource serves as the view type.
     */
    override fun getItemViewType(position: Int) = items[position].layoutRes

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        // Builds the holder from the first item that uses this layout, so all items that share a
        // layoutRes must build holders that work for each other.
        return items.first { it.layoutRes == viewType }.createViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = items[position].bindViewHolder(holder)
}

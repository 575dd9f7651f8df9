package com.evrovia.allpointsrewards.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** One row of a [UniversalListAdapter] list: its layout, its identity, and how it binds. */
abstract class ListItem {
    abstract val layoutRes: Int
    abstract val itemId: Any
    abstract fun createViewHolder(view: View): RecyclerView.ViewHolder
    abstract fun bindViewHolder(holder: RecyclerView.ViewHolder)
}

/*
 * Describes a list row that shows a title and a description. It names its layout, creates its
 * holder, and fills the holder's two text views when bound.
 */
package com.evrovia.allpointsrewards.view.cardManagement

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.doublekwik.R

data class InfoRow(
        val title: String, val description: String
) : ListItem() {

    override val layoutRes: Int
        get() = R.layout.info_list_item

    /**
     * The data-class hashCode serves as the id, so rows with an equal title and description share
     * an id.
     */
    override val itemId: Int
        get() = hashCode()

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = InfoViewHolder(view)

    override fun bindViewHolder(viewHolder: RecyclerView.ViewHolder) {
        // Assumes the holder came from createViewHolder; any other holder type throws a
        // ClassCastException.
        val holder = viewHolder as InfoViewHolder

        holder.titleView.text = title
        holder.descriptionView.text = description
    }

    class InfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)
        val descriptionView: TextView = view.findViewById(R.id.description)
    }
}

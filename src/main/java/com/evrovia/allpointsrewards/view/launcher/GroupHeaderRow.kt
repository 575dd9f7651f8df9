/*
 * Describes a RecyclerView row that shows one title: the ListItem overrides name the layout and
 * build a TitleViewHolder, and binding casts the holder back to that type to set its text.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.doublekwik.R

data class GroupHeaderRow(private val title: String) : ListItem() {
    override val layoutRes: Int get() = R.layout.listitem_reward_seeallreward

    /**
     * Equal titles give equal hashes, so two such headers share an id.
     */
    override val itemId: Any get() = hashCode()

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = TitleViewHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as TitleViewHolder).titleView.text = title
    }

    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.txtDealCategoryName_rewardgroup)
    }
}

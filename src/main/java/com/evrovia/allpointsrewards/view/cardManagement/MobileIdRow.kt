/*
 * Describes a list row for a card's mobile ID. When bound, the whole row becomes clickable and
 * opens MobileIdActivity for that card.
 */
package com.evrovia.allpointsrewards.view.cardManagement

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.doublekwik.R

data class MobileIdRow(
        val cardData: CardData
) : ListItem() {

    override val layoutRes: Int
        get() = R.layout.mobile_id_list_item

    /**
     * The id comes from the data-class hashCode, which depends on how CardData computes its own
     * hash.
     */
    override val itemId: Int
        get() = hashCode()

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = MobileIdViewHolder(view)

    override fun bindViewHolder(viewHolder: RecyclerView.ViewHolder) {
        val holder = viewHolder as MobileIdViewHolder
        holder.view.setOnClickListener { openMobileId(it) }
    }

    /**
     * Starts the activity from the clicked view's context, so the row needs no reference to a
     * fragment or an activity.
     */
    private fun openMobileId(view: View) {
        view.context.startActivity(MobileIdActivity.newIntent(cardData)

        )
    }

    class MobileIdViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}

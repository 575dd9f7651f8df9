/*
 * Binds a deal to its list row and opens DealDetailScreen when the row is tapped.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.doublekwik.R

/** A deal's row: its image, title and description; a tap opens the deal. */
data class DealItem(val deal: DealDetailsResponse) : ListItem() {
    override val layoutRes: Int get() = R.layout.deal_list_item
    /**
     * Without a deal id, the row's id falls back to the data class hash, which is the same for
     * equal deals.
     */
    override val itemId: Any get() = deal.dealId ?: hashCode()

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = DealViewHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as DealViewHolder
        viewHolder.title.text = deal.title
        ApiClient.bindText(viewHolder.description, deal.description)
        val url = ApiClient.imageUrl(deal.imageName)
        // A missing image clears the view, so a recycled row does not keep the previous deal's
        // picture.
        if (url == null) viewHolder.image.setImageDrawable(null)
        else GlideApp.with(ApiClient.activityOf(holder.itemView.context)).load(url).into(viewHolder.image)
        // A deal with no id does nothing when tapped.
        holder.itemView.setOnClickListener { view ->
            deal.dealId?.let { view.context.startActivity(DealDetailScreen.createIntent(it)) }
        }
    }

    /**
     * Looks up the three views once per holder.
     */
    class DealViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val title: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.description)
    }
}

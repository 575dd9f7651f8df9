/*
 * Binds a rewards summary to a row with the programme name, an optional points line and an image,
 * and opens RewardListActivity for that programme on tap. Identity and equality follow the
 * summary, so two items with equal summaries count as the same row.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.RewardSummary
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.doublekwik.R
import androidx.fragment.app.FragmentActivity

/** A loyalty programme's row: its name and the user's balance; a tap opens its rewards. */
class RewardListItem(private val activity: Activity, val summary: RewardSummary) : ListItem() {
    override val layoutRes: Int get() = R.layout.reward_list_item
    /**
     * Without a retailer id, the summary's hash stands in as the id.
     */
    override val itemId: Any get() = summary.retailerId ?: summary.hashCode()

    override fun equals(other: Any?): Boolean = other is RewardListItem && other.summary == summary
    override fun hashCode(): Int = summary.hashCode()

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = ViewHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder
        viewHolder.title.text = summary.programName
        ApiClient.bindText(viewHolder.description, summary.pointsBalance?.let { activity.getString(R.string.points_balance, it) })
        val url = ApiClient.imageUrl(summary.imageName)
        // Clearing the image when there is no URL stops a recycled row from keeping the previous
        // programme's picture. Glide loads only when the activity is a FragmentActivity.
        if (url == null) viewHolder.image.setImageDrawable(null)
        else (activity as? FragmentActivity)?.let { GlideApp.with(it).load(url).into(viewHolder.image) }
        // A null retailerId opens the screen without a programme.
        holder.itemView.setOnClickListener { activity.startActivity(RewardListActivity.createIntent(summary.retailerId)) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val title: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.description)
    }
}

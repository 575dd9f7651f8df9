/*
 * Displays one reward-status total as a dashboard list row. It implements the ListItem contract by
 * supplying the row's id, layout and view holder. Binding writes the entity's title and total into
 * the holder's two text views and attaches a tap handler. A tap starts the reward detail screen
 * for the reward linked to this status.
 */
package com.evrovia.allpointsrewards.view.dashboard

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.dashboard.Dashboard
import com.evrovia.allpointsrewards.model.dashboard.RewardStatusTotalEntity
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.doublekwik.R

data class RewardStatusTotalItem(
    private val rewardStatus: Dashboard.RewardStatus,
    private val rewardStatusTotalState: RewardStatusTotalEntity
) : ListItem() {

    /**
     * Read once at construction; itemId returns this status id, not the reward id that the detail
     * screen uses.
     */
    private val rewardStatusId = rewardStatus.id

    override val itemId: Any get() {
        return rewardStatusId
    }

    override val layoutRes: Int get() {
        return R.layout.reward_status_total_item
    }

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return RewardStatusTotalViewHolder(
            view
        )
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        with(holder as RewardStatusTotalViewHolder) {
            titleView.text = rewardStatusTotalState.title
            // The total is written through toString with no formatting here, so a total of 1500
            // shows as "1500".
            pointsView.text = rewardStatusTotalState.total.toString()
        }
        // The listener is set again on every bind, so a recycled holder always opens the detail
        // for the item bound to it most recently.
        holder.itemView.setOnClickListener { view -> openRewardDetail(this@RewardStatusTotalItem, view) }
    }

    private fun openRewardDetail(rewardStatusTotalItem: RewardStatusTotalItem, view: View) {
        // The detail screen is opened with the reward's id, not the status id used by itemId.
        val rewardDetailIntent = RewardDetailActivity.createIntent(rewardStatusTotalItem.rewardStatus.rewardId)
        view.context.startActivity(rewardDetailIntent)
    }

    /**
     * Both text views are looked up once per holder, so each bind only assigns text.
     */
    class RewardStatusTotalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val pointsView: TextView = itemView.findViewById(R.id.points)
    }
}

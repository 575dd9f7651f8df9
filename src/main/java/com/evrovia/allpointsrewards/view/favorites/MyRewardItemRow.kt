/*
 * Turns one RewardItem into a list row for the shared ListItem adapter. The holder looks up the
 * row's views once, and binding fills in the image, offer, title, earned badge and caption, then
 * sets a tap handler that opens one of two detail screens. programRetailerId is not shown in the
 * row; it is only passed on to the my-rewards detail screen.
 */
package com.evrovia.allpointsrewards.view.favorites

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.RewardItem
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen
import com.evrovia.doublekwik.R

data class MyRewardItemRow(
        private val programRetailerId: String,
        private val rewardItem: RewardItem
) : ListItem() {

    override val layoutRes: Int = R.layout.myreward_list_item

    /**
     * A data class hash is built from both constructor values, so two rows with the same retailer
     * id and an equal reward get the same id.
     */
    override val itemId: Any get() = hashCode()

    override fun createViewHolder(view: View): ViewHolder = RewardItemViewHolder(view)

    override fun bindViewHolder(holder: ViewHolder) {
        val viewHolder = holder as RewardItemViewHolder
        val context = holder.itemView.context
        GlideApp.with(ApiClient.activityOf(context))
            .load(ApiClient.imageUrl(rewardItem.rewardImage))
            .into(viewHolder.rewardImage)
        viewHolder.offerText.text = rewardItem.rewardOffer
        viewHolder.titleText.text = rewardItem.rewardTitle

        // Only an earnStatus of exactly "1" or "2" shows the badge and the list caption colour;
        // any other value, null included, hides the badge and uses the earning colour.
        val isEarned = rewardItem.earnStatus == "2" || rewardItem.earnStatus == "1"
        viewHolder.earnedBadge.visibility = if (isEarned) View.VISIBLE else View.GONE
        ApiClient.bindText(
            viewHolder.captionText,
            rewardItem.earnStatusMessage
        )
        viewHolder.captionText.setTextColor(ContextCompat.getColor(context,
            if (isEarned) R.color.list_caption else R.color.reward_earning_text))
        holder.itemView.setOnClickListener { view ->
            val intent: Intent? = if (rewardItem.rewardTypeName == "BTE Catalog Reward") {
                rewardItem.rewardId?.let { rewardId -> RewardDetailActivity.createIntent(rewardId) }
            } else {
                // The my-rewards screen needs both the id and the earn status, so if either is
                // null the intent stays null and the tap does nothing.
                if (rewardItem.rewardId == null || rewardItem.earnStatus == null)
                    null else MyRewardsDetailsScreen.newIntent(
                        rewardItem.rewardId,
                        rewardItem.earnStatus,
                        programRetailerId,
                        rewardItem.loyaltyConsumerId,
                        rewardOffer = rewardItem.rewardOffer,
                        earnedRewardId = rewardItem.earnedRewardId
                    )
            }
            intent?.let { view.context.startActivity(it) }
        }

    }


    /**
     * Each child view is found once when the holder is created, so rebinding a recycled row does
     * not search the view tree again.
     */
    class RewardItemViewHolder(view: View) : ViewHolder(view) {
        val earnedBadge: TextView = itemView.findViewById(R.id.reward_earned_image)
        val rewardImage: ImageView = itemView.findViewById(R.id.reward_image)
        val offerText: TextView = itemView.findViewById(R.id.reward_offer)
        val titleText: TextView = itemView.findViewById(R.id.reward_title)
        val captionText: TextView = itemView.findViewById(R.id.reward_caption)
    }

}

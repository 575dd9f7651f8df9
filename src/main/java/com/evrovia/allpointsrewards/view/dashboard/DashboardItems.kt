/*
 * Turns dashboard entries into list rows and opens the screens they link to. toListItem picks a
 * row type for each entry. Billboards, alone or inside a carousel, send taps to DeepLinks.open,
 * which builds an intent for each kind of link. The feature bar sends its buttons to the drawer's
 * openScreen. Banners and billboards share one view holder that loads the image from its resolved
 * URL.
 */
package com.evrovia.allpointsrewards.view.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.dashboard.Dashboard
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.cardManagement.MobileIdActivity
import com.evrovia.allpointsrewards.view.cardManagement.RewardCardDetailActivity
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.openScreen
import com.evrovia.doublekwik.R

/** Opens the screen that a dashboard item links to. */
object DeepLinks {
    /**
     * The context is cast to Activity for the reward card link; the other links start from the
     * context as given.
     */
    fun open(context: Context, deepLink: Dashboard.DeepLink) {
        // A reward link passes its id in as the reward and passes no earn status, so the detail
        // screen goes by the status the server sends.
        val intent = when (deepLink) {
            is Dashboard.DeepLink.Web -> Intent(Intent.ACTION_VIEW, Uri.parse(deepLink.url))
            is Dashboard.DeepLink.CatalogReward -> RewardDetailActivity.createIntent(deepLink.id)
            is Dashboard.DeepLink.Deal -> DealDetailScreen.createIntent(deepLink.id)
            is Dashboard.DeepLink.Place -> PlacesDetailScreen.newIntent(deepLink.id)
            is Dashboard.DeepLink.Reward -> MyRewardsDetailsScreen.createIntent(deepLink.id, null, rewardId = deepLink.id)
            is Dashboard.DeepLink.Card -> when (deepLink.type) {
                Dashboard.DeepLink.CardType.MobileId -> MobileIdActivity.createIntentWithNext(null)
                // The payment card's programme: the only one the app opens the card screen for.
                Dashboard.DeepLink.CardType.RewardCard -> return RewardCardDetailActivity.start(context as Activity, "ZIPLINE_PAYMENT_CARD")
            }
        }
        // An activity is started only when the chosen branch built an intent. The reward card
        // branch has already returned after starting its own screen.
        intent?.let(context::startActivity)
    }
}

/**
 * Holds the row's image view, which is found once per holder and reused when rows are rebound.
 */
class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val image: ImageView = view.findViewById(R.id.image)

    fun bind(image: Dashboard.Image) {
        GlideApp.with(this.image).load(ApiClient.imageUrl(image.url)).into(this.image)
    }
}

data class BannerItem(val banner: Dashboard.Banner) : ListItem() {
    override val layoutRes get() = R.layout.dashboard_banner_item
    override val itemId: Any get() = banner.id
    override fun createViewHolder(view: View): RecyclerView.ViewHolder = ImageViewHolder(view)
    /**
     * Banners only show their image; unlike billboards, they take no tap.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) = (holder as ImageViewHolder).bind(banner.image)
}

data class BillboardItem(val billboard: Dashboard.Billboard) : ListItem() {
    override val layoutRes get() = R.layout.dashboard_billboard_item
    override val itemId: Any get() = billboard.id
    override fun createViewHolder(view: View): RecyclerView.ViewHolder = ImageViewHolder(view)
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as ImageViewHolder).bind(billboard.image)
        // The listener is set on each bind, so a recycled row opens the link of the billboard it
        // now shows.
        holder.itemView.setOnClickListener { DeepLinks.open(it.context, billboard.deepLink) }
    }
}

/** A row of billboards that scrolls sideways. */
data class CarouselItem(val carousel: Dashboard.Carousel) : ListItem() {
    override val layoutRes get() = R.layout.dashboard_carousel_item
    override val itemId: Any get() = carousel.id
    override fun createViewHolder(view: View): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(view) {}.also { (view as RecyclerView).adapter = UniversalListAdapter() }
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) =
        ((holder.itemView as RecyclerView).adapter as UniversalListAdapter).setItems(carousel.content.billboards.map(::BillboardItem))
}

/** Shortcuts to the app's main screens, as in the drawer. */
data class FeatureBarItem(val featureBar: Dashboard.FeatureBar) : ListItem() {
    override val layoutRes get() = R.layout.dashboard_feature_bar_item
    override val itemId: Any get() = featureBar.id
    override fun createViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        // The places and rewards buttons map to drawer items. openScreen brings back an open
        // screen of that kind through CLEAR_TOP and SINGLE_TOP, and the button's context must be
        // an Activity.
        mapOf(R.id.feature_places to R.id.nav_places, R.id.feature_rewards to R.id.nav_rewards).forEach { (button, screen) ->
            holder.itemView.findViewById<Button>(button).setOnClickListener { openScreen(it.context as Activity, screen) }
        }
    }
}

/**
 * The when has no else, so each new kind of Dashboard entry needs a case here.
 */
fun Dashboard.toListItem(): ListItem = when (this) {
    is Dashboard.Banner -> BannerItem(this)
    is Dashboard.Billboard -> BillboardItem(this)
    is Dashboard.Carousel -> CarouselItem(this)
    is Dashboard.FeatureBar -> FeatureBarItem(this)
}

package com.evrovia.allpointsrewards.view.catalogRewardDetail.pager

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse.Media
import com.evrovia.allpointsrewards.view.ApiClient

/** One page a picture of the reward, loaded with the fragment's Glide. */
class RewardAdapter(private val fragment: Fragment, private val media: Array<Media>) : PagerAdapter() {

    override fun getCount(): Int = media.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(container.context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        GlideApp.with(fragment).load(ApiClient.imageUrl(media[position].url)).into(image)
        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}

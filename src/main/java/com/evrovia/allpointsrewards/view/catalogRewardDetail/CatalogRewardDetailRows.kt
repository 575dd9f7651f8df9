package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.showMobileIdFragment
import com.evrovia.allpointsrewards.view.catalogRewardDetail.items.DetailItem
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.doublekwik.R

// The rows under a catalog reward's details (DetailAdapter).

/** The reward's name, heading the rows. */
fun FragmentActivity.catalogRewardTitle(reward: CatalogRewardsResponse): DetailItem =
    DetailItem(R.layout.catalog_reward_detail_title, reward.title.orEmpty())

/** Shows the user's mobile ID over the screen: it earns the reward's points at the register. */
fun FragmentActivity.catalogRewardWalletButton(reward: CatalogRewardsResponse): DetailItem =
    DetailItem(R.layout.catalog_reward_detail_row, getString(R.string.show_mobile_id)) { activity ->
        showMobileIdFragment(activity as AppCompatActivity, R.id.drawer_layout)
    }

/** A web page about the reward, opened in the app. */
fun FragmentActivity.catalogRewardsLink(link: CatalogRewardsResponse.Link): DetailItem =
    DetailItem(R.layout.catalog_reward_detail_row, link.label ?: link.url.orEmpty()) { activity ->
        link.url?.let { activity.startActivity(WebViewActivity.newIntent(it, link.label)) }
    }

/** Looks for the reward's stores on a map. */
fun FragmentActivity.catalogRewardLocationsButton(reward: CatalogRewardsResponse): DetailItem =
    DetailItem(R.layout.catalog_reward_detail_row, getString(R.string.find_locations)) { activity ->
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(reward.title.orEmpty()))))
        } catch (e: ActivityNotFoundException) {
            ApiClient.logError(e)
        }
    }

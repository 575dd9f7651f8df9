/*
 * Serves one item fragment per reward item. The item list, the shared reward id, the location and
 * the claim-radius flag are filled in from the result stream, and failures leave the previous data
 * in place.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.location.Location
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evrovia.allpointsrewards.model.CatalogRewardItem
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import lib.common.core.functional.either.Either

class CatalogRewardPagerAdapter(fm: FragmentManager,
                                observable: Observable<Either<Throwable,
                                        Pair<Location, CatalogRewardsResponse>>>)
    : FragmentStatePagerAdapter(fm) {

    private var location: Location? = null
    private var rewardId: String? = null
    private var withinClaimRadius: Boolean? = null
    /**
     * These are declared before subscription so their initializers run first; a replaying source
     * can emit during construction, and those values must not be overwritten afterwards.
     */
    private var rewardItems = emptyList<CatalogRewardItem>()

    // Data

    override fun getCount(): Int {
        return rewardItems.size
    }

    /**
     * These non-null assertions rely on rewardItems being non-empty only after a successful result
     * has set all three fields together.
     */
    override fun getItem(position: Int): Fragment {
        return CatalogRewardItemFragment.newInstance(
            rewardItems[position],
            rewardId!!,
            location!!,
            withinClaimRadius!!)
    }

    // Subscriptions

    val subscription: Disposable = observable.subscribe { either ->
        either.fold({
            // Do nothing.
        }, { (location, rewards) ->
            this.location = location
            rewardId = rewards.id
            withinClaimRadius = rewards.withinClaimRadius ?: false
            // A null reward id empties the pager even if items were returned.
            rewardItems = when (rewardId) {
                null -> {
                    emptyList()
                }
                else -> {
                    // Null entries and items whose id is null are dropped.
                    rewards.rewardItems?.filterNotNull()?.filter { it.id != null } ?: emptyList()
                }
            }

            notifyDataSetChanged()
        })
    }
}

/*
 * Creates RewardsFragment instances with the retailer id stored under the "AppRetailerId" argument
 * key that the fragment reads.
 */
package com.evrovia.allpointsrewards.view.favorites

import android.os.Bundle

object RewardsFragmentFactory {

    fun create(retailerId: String?): RewardsFragment {
        val rewardsFragment = RewardsFragment()
        val bundle = Bundle()
        bundle.putString("AppRetailerId", retailerId)
        rewardsFragment.arguments = bundle
        return rewardsFragment
    }
}

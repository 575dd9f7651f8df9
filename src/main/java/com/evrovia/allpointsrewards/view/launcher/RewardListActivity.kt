/*
 * Picks which rewards fragment to show from the intent's retailer id and the stored login. It does
 * this only on first creation, because after a recreation the fragment manager restores the
 * fragment already shown.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.os.Bundle
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.favorites.RewardsFragmentFactory
import com.evrovia.allpointsrewards.view.favorites.newInstance
import com.evrovia.doublekwik.R

/**
 * The rewards of one loyalty programme ("retailerId"): the logged-in user's rewards in it, or,
 * for no user, the programme's reward list.
 */
class RewardListActivity : LocationUpScreen(), ConnectivityHost {

    override lateinit var connectivityMixin: ConnectivityState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reward_list_activity, getString(R.string.rewards))
        connectivityMixin = ConnectivityState(this)
        if (savedInstanceState == null) {
            val retailerId = intent.getStringExtra(KEY_RETAILER_ID)
            val loginId = LoginIdHolder.getData()?.getLoginId()
            // The per-user fragment needs both ids. A missing retailer id or no stored login falls
            // back to the factory, which may receive a null id.
            val fragment = if (retailerId != null && loginId != null) newInstance(loginId, retailerId)
            else RewardsFragmentFactory.create(retailerId)
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        }
    }

    companion object {
        private const val KEY_RETAILER_ID = "retailerId"

        fun createIntent(retailerId: String? = null): Intent =
            Intent(AllPointRewardsApplication.instance, RewardListActivity::class.java).putExtra(KEY_RETAILER_ID, retailerId)
    }
}

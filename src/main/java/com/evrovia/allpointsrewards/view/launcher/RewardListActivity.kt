package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.favorites.RewardsFragmentFactory
import com.evrovia.allpointsrewards.view.favorites.newInstance
import com.evrovia.doublekwik.R
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin

/**
 * The rewards of one loyalty programme ("retailerId"): the logged-in user's rewards in it, or,
 * for no user, the programme's reward list.
 */
class RewardListActivity : AppCompatActivity(), ToolbarHost, LocationAware, ConnectivityHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reward_list_activity)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setTitle(getString(R.string.rewards))
            setDisplayHomeAsUpEnabled(true)
        }
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityState(this)
        if (savedInstanceState == null) {
            val retailerId = intent.getStringExtra(KEY_RETAILER_ID)
            val loginId = LoginIdHolder.getData()?.getLoginId()
            val fragment = if (retailerId != null && loginId != null) newInstance(loginId, retailerId)
            else RewardsFragmentFactory.create(retailerId)
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) true.also { finish() } else super.onOptionsItemSelected(item)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    companion object {
        private const val KEY_RETAILER_ID = "retailerId"

        fun createIntent(retailerId: String? = null): Intent =
            Intent(AllPointRewardsApplication.instance, RewardListActivity::class.java).putExtra(KEY_RETAILER_ID, retailerId)
    }
}

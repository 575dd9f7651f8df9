/*
 * Hosts the reward detail screen. It wires the toolbar, mobile ID menu, location and connectivity
 * helpers, adds the retained fragment that loads rewards, and places the detail fragment in its
 * container. Back navigation, from the key or the toolbar, goes first to the mobile ID fragment,
 * then to ApiClient's fragment handling, and only then to the default behaviour. Location
 * permission and settings results are forwarded to LocationHelper, and createIntent builds the
 * entry intent carrying the reward id.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdHost
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdToolbarMixin
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.inflateMobileIdMenu
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.handleMenuItem
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.popMobileIdFragmentFor
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.toolbar
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.doublekwik.R
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin
import shared.common.core.data.tracking.ActivityTracker

class RewardDetailActivity : BaseActivity(),
    ToolbarHost,
    MobileIdHost,
    ConnectivityHost,
    LocationAware {

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_detail)

        // These lateinit host properties throw if read before assignment, so they are set before
        // any later call in onCreate can reach them.
        toolbarMixin = ToolbarMixin(this)
        mobileIdToolbarMixin = MobileIdToolbarMixin(this)
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityState(this)

        addFragmentToActivity(CatalogRewardRetainedFragment())

        // On recreation the container may already hold a restored fragment, so replace swaps it
        // for a new one instead of stacking a second one on top.
        savedInstanceState?.let {
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.reward_detail_fragment, CatalogRewardDetailFragment())
            }.commit()
        } ?: supportFragmentManager.beginTransaction().apply {
            add(R.id.reward_detail_fragment, CatalogRewardDetailFragment())
        }.commit()

        onCreateToolbarMixin()

        // Toolbar navigation follows the same back chain as the hardware back key.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        ActivityTracker.track(1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        inflateMobileIdMenu(menu)
        // Returning true shows the menu regardless of what the superclass returned.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The mobile ID handler gets the item first; the superclass sees it only when that handler
        // returns false.
        return handleMenuItem(item) || super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The preference listener is registered only while the activity is resumed, paired with
        // its removal in onPause.
        registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        unregisterPreferenceListener()
    }

    override fun onBackPressed() {
        // Each handler returns true when it has consumed the press, which stops the chain there.
        if (!popMobileIdFragmentFor(this)) {
            if (!ApiClient.onBackPressed(supportFragmentManager)) {
                super.onBackPressed()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    // Toolbar

    override lateinit var toolbarMixin: ToolbarMixin

    // Location

    override lateinit var locationMixin: LocationMixin

    // Mobile ID

    override lateinit var mobileIdToolbarMixin: MobileIdToolbarMixin

    // Connectivity

    override lateinit var connectivityMixin: ConnectivityState

    companion object {

        /**
         * The reward id travels under the extra key "rewardId", and the detail intent is passed to
         * RegisterActivity.createIntentWithNext rather than returned directly.
         */
        fun createIntent(rewardId: String): Intent {
            return RegisterActivity.createIntentWithNext(
                Intent(Intent(AllPointRewardsApplication.instance, RewardDetailActivity::class.java)
                    .putExtra("rewardId", rewardId)))
        }
    }
}

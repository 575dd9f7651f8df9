/*
 * Hosts the places section as four tabs: nearby places, favorite places, deals and favorite deals.
 * Each tab is built by a factory and logs a list-view analytics event through wrapCallback.
 * onCreate wires the search toolbar, whose picks open PlacesScreen for the chosen reference, along
 * with the toolbar, navigation, tab, mobile ID, location and connectivity mixins. Back presses and
 * menu items go through a chain of handlers, and the first one that claims them wins. The
 * lifecycle callbacks forward to the mixins, helpers and preference listener. A flag set by the
 * dashboard opens the deals tab once.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdHost
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdToolbarMixin
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.handleMenuItem
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.inflateMobileIdMenu
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.popMobileIdFragmentFor
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.favorites.DealsFragment
import com.evrovia.allpointsrewards.view.favorites.FavoriteDealsLoader
import com.evrovia.allpointsrewards.view.favorites.FavoritePlacesFragment
import com.evrovia.allpointsrewards.view.favorites.PlacesFragment
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterFragment
import com.evrovia.allpointsrewards.view.wrapCallback
import com.evrovia.doublekwik.R
import shared.common.core.data.tracking.ActivityTracker
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin
import shared.base.core.app.session.UserSessionGuide

class PlacesFragmentActivity : BaseActivity(), NavigationHost, ToolbarHost, MobileIdHost, SearchToolbarHost, LocationAware, ConnectivityHost {

    private lateinit var tabActivityMixin: TabActivityMixin
    override lateinit var mobileIdToolbarMixin: MobileIdToolbarMixin
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityState
    override lateinit var searchToolbarMixin: SearchToolbarMixin
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var navigationMixin: NavigationMixin

    companion object {
        /**
         * Takes no extras; a caller that wants the deals tab opened must add the
         * fromDashboardScreen boolean that onStart reads.
         */
        fun newIntent(): Intent = Intent(AllPointRewardsApplication.instance, PlacesFragmentActivity::class.java)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleSearchActivityResult(this, requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Back goes to the first of three handlers that returns true: the mobile ID fragment, then
     * ActivityHelpers, then the fragment manager through ApiClient. The activity closes only if
     * none claims the press, with overridePendingTransition(0, 0) turning off the exit animation.
     */
    override fun onBackPressed() {
        if (!popMobileIdFragmentFor(this)) {
            if (!ActivityHelpers.onBackPressed(this)) {
                if (!ApiClient.onBackPressed(supportFragmentManager)) {
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ActivityHelpers.onConfigurationChanged(this, newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.tab_activity)

        // The first lambda argument is ignored; only the reference is used, passed as placeId with
        // body set to true.
        searchToolbarMixin = SearchToolbarMixin(this) { _: String, reference: String ->
            val intent = PlacesScreen.newIntent(placeId = reference, body = true)
            startActivity(intent)
        }

        // All mixins are assigned before the toolbar, search icon and tabs are set up below;
        // reading a lateinit property before its assignment throws.
        toolbarMixin = ToolbarMixin(this)
        navigationMixin = NavigationMixin(this, R.id.nav_places)
        tabActivityMixin = TabActivityMixin(this)
        mobileIdToolbarMixin = MobileIdToolbarMixin(this)
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityState(this)

        onCreateToolbarMixin { setTitle(getString(R.string.places)) }
        setSearchIcon()

        // List order is nearby, favorites, deals, favorite deals. Each TabItem pairs a title with
        // a fragment factory and a wrapped analytics callback; the first two log inline and the
        // last two log through logItemList.
        tabActivityMixin.setTabItems(
            listOf(
                TabItem(getString(R.string.nearby), { PlacesFragment() }, wrapCallback {
                    // The tab callbacks log the same event and differ only in the ITEM_CATEGORY
                    // value.
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "featured_places")
                    AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle)
                }),
                TabItem(getString(R.string.favorites), {
                    // The token check runs each time the factory is called, so it reflects the
                    // session at that moment: signed-in users get their favorites, and others get
                    // the registration screen.
                    if (UserSessionGuide.hasToken()) {
                        FavoritePlacesFragment()
                    } else {
                        RegisterFragment()
                    }
                }, wrapCallback {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "favorite_places")
                    AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle)
                }),
                TabItem(getString(R.string.deals), { DealsFragment() }, wrapCallback { logItemList("deals") }),
                TabItem(getString(R.string.favorite_deals), {
                    if (UserSessionGuide.hasToken()) {
                        // Without a stored login id, the loader receives an empty string.
                        FavoriteDealsLoader.newInstance(LoginIdHolder.getData()?.getLoginId().orEmpty())
                    } else {
                        RegisterFragment()
                    }
                }, wrapCallback { logItemList("favorite_deals") })
            )
        )
    }

    /**
     * Adds the mobile ID and search items; returning true keeps the menu shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        inflateMobileIdMenu(menu)
        createSearchOptionsMenu(this, menu)
        return true
    }

    /** Logs the view of a tab's list, [category] telling which. */
    private fun logItemList(category: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle)
    }

    /**
     * The || chain stops at the first handler that returns true, so earlier handlers take
     * precedence, and the superclass sees only items none of them claimed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        handleMenuItem(item) ||
                handleSearchMenuItem(this, item) ||
                ActivityHelpers.onOptionsItemSelected(this, item) ||
                super.onOptionsItemSelected(item)

    override fun onPause() {
        super.onPause()
        // Paired with registerPreferenceListener in onResume, so the listener is active only
        // between onResume and onPause.
        unregisterPreferenceListener()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        ActivityHelpers.onPostCreate(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        registerPreferenceListener()
    }

    override fun onStart() {
        super.onStart()
        // ActivityHelpers.onResume is called from onStart here and is paired with
        // ActivityHelpers.onStop in onStop.
        ActivityHelpers.onResume(this)
        tabActivityMixin.onStart()
        ActivityTracker.track(this)

        // Clearing the flag on the stored intent makes the jump happen once, so later onStart
        // calls leave the chosen tab alone. setCurrentItem(2, false) switches without the scroll
        // animation.
        if (intent.getBooleanExtra("fromDashboardScreen", false)) {
            intent.putExtra("fromDashboardScreen", false)
            tabActivityMixin.getViewPager().setCurrentItem(2, false)
        }
    }

    override fun onStop() {
        super.onStop()
        ActivityHelpers.onStop(this)
        tabActivityMixin.onStop()
    }

}

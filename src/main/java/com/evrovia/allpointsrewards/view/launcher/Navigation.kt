package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.provider.Settings
import android.view.MenuItem
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.evrovia.allpointsrewards.view.checkInScreen.CheckInActivity
import com.evrovia.allpointsrewards.view.dashboard.DashboardActivity
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsActivity
import com.evrovia.doublekwik.R
import com.google.android.material.navigation.NavigationView
import shared.common.lib.android.location.locationEnabled

/** A screen with the navigation drawer. */
interface NavigationHost {
    val navigationMixin: NavigationMixin
}

/** A drawer screen whose toolbar can search (see Search.kt). */
interface SearchToolbarHost : NavigationHost {
    val searchToolbarMixin: SearchToolbarMixin? get() = null
}

/**
 * The navigation drawer (`R.id.drawer_layout` with `R.id.nav_view`): [selectedItemId] is this
 * screen's item; the others open their screens.
 */
class NavigationMixin(val activity: AppCompatActivity, @IdRes val selectedItemId: Int) {

    val drawerLayout: DrawerLayout = activity.findViewById(R.id.drawer_layout)
    private val navigationView: NavigationView = activity.findViewById(R.id.nav_view)
    private var toggle: ActionBarDrawerToggle? = null

    init {
        navigationView.setCheckedItem(selectedItemId)
        navigationView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(GravityCompat.START)
            if (item.itemId != selectedItemId) {
                openScreen(activity, item.itemId)
                if (selectedItemId != R.id.nav_home) activity.finish()
            }
            true
        }
    }

    /** Puts the drawer button on the action bar; the toolbar is set up by then. */
    fun onPostCreate() {
        toggle = ActionBarDrawerToggle(activity, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            .also {
                drawerLayout.addDrawerListener(it)
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                it.syncState()
            }
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        toggle?.onConfigurationChanged(newConfig)
    }

    fun onOptionsItemSelected(item: MenuItem): Boolean = toggle?.onOptionsItemSelected(item) == true

    fun onResume() {
        navigationView.setCheckedItem(selectedItemId)
    }

    /** Closes an open drawer: true when there was one. */
    fun closeDrawer(): Boolean = drawerLayout.isDrawerOpen(GravityCompat.START).also {
        if (it) drawerLayout.closeDrawer(GravityCompat.START)
    }
}

/** Opens the screen of a drawer item; Home comes back to the one below. */
fun openScreen(activity: Activity, @IdRes itemId: Int) {
    val screen = when (itemId) {
        R.id.nav_home -> DashboardActivity::class.java
        R.id.nav_places -> PlacesFragmentActivity::class.java
        R.id.nav_rewards -> NewRewardActivity::class.java
        R.id.nav_deals -> DealsScreen::class.java
        R.id.nav_check_in -> return activity.startActivity(CheckInActivity.createIntent())
        R.id.nav_settings -> SettingsActivity::class.java
        else -> return
    }
    activity.startActivity(Intent(activity, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
}

/** The drawer screens' lifecycle, handed to their [NavigationMixin]. */
object ActivityHelpers {

    fun onBackPressed(host: NavigationHost): Boolean = host.navigationMixin.closeDrawer()

    fun onConfigurationChanged(host: NavigationHost, newConfig: Configuration) = host.navigationMixin.onConfigurationChanged(newConfig)

    fun onOptionsItemSelected(host: NavigationHost, item: MenuItem): Boolean = host.navigationMixin.onOptionsItemSelected(item)

    fun onPostCreate(host: NavigationHost) = host.navigationMixin.onPostCreate()

    fun onResume(host: NavigationHost) = host.navigationMixin.onResume()

    /** Leaves no drawer open behind another screen. */
    fun onPause(host: NavigationHost) {
        host.navigationMixin.closeDrawer()
    }

    fun onStop(host: NavigationHost) = onPause(host)

    /** Asks the user to turn location services on when they are off: Home shows what is near them. */
    fun checkLocationService(activity: AppCompatActivity) {
        if (activity.locationEnabled()) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.location_services_off)
            .setPositiveButton(R.string.settings) { _, _ -> activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun setStatusBarColor(activity: AppCompatActivity) {
        activity.window.statusBarColor = androidx.core.content.ContextCompat.getColor(activity, R.color.primary_dark)
    }
}

/*
 * Lets a MobileIdHost reach the object returned by its getHost() for menu handling and preference
 * listening. It also shows and removes the mobile ID dialog fragment. The fragment is found by the
 * tag "mobile-id-fragment" and pushed under the back-stack name that popMobileIdFragment pops, so
 * showing and popping must keep both strings equal.
 */
package com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog

import android.content.SharedPreferences
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.doublekwik.R

/**
 * These private accessors forward to getHost(), which keeps the public extensions short.
 */
private val MobileIdHost.hostActivity: AppCompatActivity
    get() = getHost().activity

private fun MobileIdHost.handleMenu(item: MenuItem?) {
    getHost().handleMenu(item)
}

private val MobileIdHost.preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener
    get() = getHost().preferenceListener

private fun MobileIdHost.invalidateOptionsMenu() {
    getHost().invalidateOptionsMenu()
}

/**
 * After registering, the menu is checked again, so a login or logout that happened while no
 * listener was registered is caught.
 */
fun MobileIdHost.registerPreferenceListener() {
    AllPointRewardsApplication.instance.preferences
        .registerOnSharedPreferenceChangeListener(preferenceListener)
    invalidateOptionsMenu()
}

/**
 * This removes the listener only if getHost() returns the same listener instance that was
 * registered.
 */
fun MobileIdHost.unregisterPreferenceListener() {
    AllPointRewardsApplication.instance.preferences
        .unregisterOnSharedPreferenceChangeListener(preferenceListener)
}

/**
 * findItem gives null if the menu lacks the item, and handleMenu receives that null.
 */
fun MobileIdHost.inflateMobileIdMenu(menu: Menu) {
    hostActivity
        .menuInflater
        .inflate(R.menu.mob_id_menu, menu)
    handleMenu(menu.findItem(R.id.action_mobile_id))
    invalidateOptionsMenu()
}

/**
 * Returning true consumes only the mobile ID item. Any other item returns false and is left to the
 * activity. The container R.id.drawer_layout must exist in the host layout.
 */
fun MobileIdHost.handleMenuItem(item: MenuItem): Boolean = when (item.itemId) {
    R.id.action_mobile_id -> true.also {
        showMobileIdFragment(hostActivity, R.id.drawer_layout)
    }
    else -> false
}

fun MobileIdHost.popMobileIdFragmentFor(activity: AppCompatActivity): Boolean =
    activity.popMobileIdFragment()

fun showMobileIdFragment(activity: AppCompatActivity, containerViewId: Int) =
    activity.supportFragmentManager.run {
        // The tag check keeps repeated taps from stacking a second dialog.
        if (AppConfig.isMobileIdEnabled &&
            findFragmentByTag("mobile-id-fragment") == null) {
            // If the commit fails, for example after state is saved, the error is logged instead
            // of crashing.
            runCatching {
                val transaction = beginTransaction()
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                transaction.add(
                    containerViewId,
                    MobileIdDialogFragment.newInstance(),
                    "mobile-id-fragment"
                )
                transaction.addToBackStack("mobile-id-back-stack-name")
                transaction.commit()
            }.onFailure { error ->
                ApiClient.logError(error)
            }
        }
    }

/**
 * Returns true whenever the tagged fragment exists, even if the pop failed. Returns false for a
 * null activity or when no fragment is found.
 */
fun AppCompatActivity?.popMobileIdFragment(): Boolean =
    this?.supportFragmentManager?.let { fragmentManager ->
        fragmentManager.findFragmentByTag("mobile-id-fragment")?.let {
            runCatching {
                fragmentManager.popBackStack(
                    "mobile-id-back-stack-name",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }.onFailure { error -> ApiClient.logError(error) }
            true
        }
    } ?: false

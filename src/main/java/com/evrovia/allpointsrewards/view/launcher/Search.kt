/*
 * Adds the place search to a host's toolbar. setSearchIcon turns on the flag and rebuilds the
 * menu, so createSearchOptionsMenu inflates the item. The search item starts PlaceSearchActivity,
 * and its result comes back through handleSearchActivityResult to the mixin's onResult. Each
 * function does nothing when the host has no mixin.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.doublekwik.R

/**
 * The places search of a screen's toolbar: the search item opens [PlaceSearchActivity], and the
 * place picked there goes to [onResult] (its description, its reference).
 */
class SearchToolbarMixin(val activity: AppCompatActivity, val onResult: (String, String) -> Unit) {
    var showSearchIcon = false
}

/**
 * handleSearchActivityResult accepts only this request code.
 */
private const val REQUEST_SEARCH = 0x5EA

/** Shows the search item in the toolbar. */
fun SearchToolbarHost.setSearchIcon() {
    searchToolbarMixin?.let {
        it.showSearchIcon = true
        it.activity.invalidateOptionsMenu()
    }
}

fun createSearchOptionsMenu(host: SearchToolbarHost, menu: Menu) {
    val mixin = host.searchToolbarMixin ?: return
    if (mixin.showSearchIcon) mixin.activity.menuInflater.inflate(R.menu.search_menu, menu)
}

fun handleSearchMenuItem(host: SearchToolbarHost, item: MenuItem): Boolean {
    val mixin = host.searchToolbarMixin ?: return false
    if (item.itemId != R.id.action_search) return false
    mixin.activity.startActivityForResult(Intent(mixin.activity, PlaceSearchActivity::class.java), REQUEST_SEARCH)
    return true
}

fun handleSearchActivityResult(host: SearchToolbarHost, requestCode: Int, resultCode: Int, data: Intent?) {
    val mixin = host.searchToolbarMixin ?: return
    // Canceled searches, other requests and results without data are ignored.
    if (requestCode != REQUEST_SEARCH || resultCode != Activity.RESULT_OK || data == null) return
    // A result without a reference is dropped, but a missing description becomes an empty string.
    val reference = data.getStringExtra(PlaceSearchActivity.EXTRA_REFERENCE) ?: return
    mixin.onResult(data.getStringExtra(PlaceSearchActivity.EXTRA_DESCRIPTION).orEmpty(), reference)
}

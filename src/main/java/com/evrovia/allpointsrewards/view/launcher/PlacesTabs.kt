package com.evrovia.allpointsrewards.view.launcher

import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.evrovia.doublekwik.R
import java.util.WeakHashMap

/** An action that a fragment can replace, such as what its map item opens. */
class ActionHandler(var onAction: () -> Unit)

/** A places tab whose map item opens its places on the places screen ([launcher]). */
interface LauncherHost {
    val launcher: ActionHandler
}

/**
 * The map item of the places tabs: it opens the tab's places through its [LauncherHost], and is
 * disabled while the tab has no places to show (after a failed load).
 */
object MenuHandler {

    private val disabled = WeakHashMap<Fragment, Boolean>()

    fun addMenuItems(fragment: Fragment, activity: FragmentActivity, menu: Menu) {
        activity.menuInflater.inflate(R.menu.map_menu, menu)
        menu.findItem(R.id.action_map)?.isEnabled = disabled[fragment] != true
    }

    fun handle(fragment: Fragment, item: MenuItem): Boolean {
        if (item.itemId != R.id.action_map || disabled[fragment] == true) return false
        (fragment as LauncherHost).launcher.onAction()
        return true
    }

    operator fun set(fragment: Fragment, enabled: Boolean) {
        disabled[fragment] = !enabled
        fragment.activity?.invalidateOptionsMenu()
    }
}

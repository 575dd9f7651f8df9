package com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog

import android.content.SharedPreferences
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import shared.base.core.app.session.UserSessionGuide

/**
 * The mobile-ID toolbar item of one [MobileIdHost] activity: shown when the app has the mobile ID
 * and a user is logged in. A change of the saved preferences (log in, log out) redraws the menu
 * when it changes whether the item shows.
 */
class MobileIdToolbarMixin(val activity: AppCompatActivity) {

    private var shown: Boolean? = null

    private val showItem: Boolean
        get() = AppConfig.isMobileIdEnabled && UserSessionGuide.hasToken()

    val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> invalidateOptionsMenu() }

    fun handleMenu(item: MenuItem?) {
        shown = showItem
        item?.isVisible = showItem
    }

    /** Redraws the menu if the item's visibility is no longer what it shows. */
    fun invalidateOptionsMenu() {
        if (shown != showItem) activity.invalidateOptionsMenu()
    }
}

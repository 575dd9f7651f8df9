package com.evrovia.allpointsrewards.view.mobilePay

import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.doublekwik.R
import shared.base.core.app.session.UserSessionGuide

/** The pay item of the Home toolbar: shown to a logged-in user, it opens the pay flow. */
object MobilePayDialogs {

    fun onCreateOptionsMenu(host: MobilePayToolbarHost, menu: Menu) {
        val item = menu.add(Menu.NONE, R.id.action_mobile_pay, Menu.NONE, R.string.mobile_pay_menu_title)
            .setIcon(R.drawable.ic_mobile_pay)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        item.isVisible = UserSessionGuide.hasToken()
        host.mobilePayToolbarMixin.menuItem = item
    }

    /** True when [item] is the pay item (handled here); a tap while the screen is paused is dropped. */
    fun onOptionsItemSelected(host: MobilePayToolbarHost, item: MenuItem): Boolean {
        if (item.itemId != R.id.action_mobile_pay) return false
        val mixin = host.mobilePayToolbarMixin
        if (mixin.resumed) {
            mixin.activity.startActivity(MobilePayActivity.newIntent(mixin.activity))
        }
        return true
    }

    fun onPause(host: MobilePayToolbarHost) {
        host.mobilePayToolbarMixin.resumed = false
    }

    /** The item follows the session: it shows only while a user is logged in. */
    fun onResume(host: MobilePayToolbarHost) {
        host.mobilePayToolbarMixin.resumed = true
        host.mobilePayToolbarMixin.menuItem?.isVisible = UserSessionGuide.hasToken()
    }
}

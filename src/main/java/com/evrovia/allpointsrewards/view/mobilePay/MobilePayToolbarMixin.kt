package com.evrovia.allpointsrewards.view.mobilePay

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/** The pay item's state on one screen: the item, and whether the screen is in front. */
class MobilePayToolbarMixin(val activity: AppCompatActivity) {
    var menuItem: MenuItem? = null
    var resumed: Boolean = false
}

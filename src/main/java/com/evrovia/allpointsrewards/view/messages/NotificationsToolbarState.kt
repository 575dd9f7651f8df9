package com.evrovia.allpointsrewards.view.messages

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.evrovia.allpointsrewards.model.database.notificationsDao
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/** The toolbar's messages item of [activity]: the item, and the id of the newest message kept on the device. */
class NotificationsToolbarState(private val activity: AppCompatActivity) {

    var menuItem: MenuItem? = null
        private set

    fun setNotificationsMenuItem(item: MenuItem?) {
        menuItem = item
    }

    fun getActivity(): AppCompatActivity = activity

    /** The newest message's id (null with none), to compare with the last one the member has seen. */
    fun newestNotificationId(): LiveData<String?> =
        Transformations.map(AllPointRewardsApplication.instance.database.notificationsDao().notifications()) {
            it.firstOrNull()?.inAppNotificationId
        }
}

package com.evrovia.allpointsrewards.view.messages

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.doublekwik.R
import app.common.base.helpers.prefs.AppPreferences

fun NotificationsToolbarHost.onStartNotificationsToolbarMixin() {
    if (!AppPreferences.isSignedIn()) {
        setDotVisible(notificationsToolbarMixin, false)
        return
    }
    notificationsToolbarMixin.newestNotificationId().observe(getActivity()) { updateUnreadDot(it) }
    GetMessagesWorker.enqueue()
}

private fun NotificationsToolbarHost.updateUnreadDot(newestNotificationId: String?) {
    if (newestNotificationId == null) {
        setDotVisible(notificationsToolbarMixin, false)
    }
    else {
        val newestId = newestNotificationId.toInt()
        val lastSeenId = AppPreferences.getLastSeenNotificationId().toInt()
        if (newestId > lastSeenId) {
            setDotVisible(notificationsToolbarMixin, true)
        }
        else {
            setDotVisible(notificationsToolbarMixin, false)
        }
    }
}

private fun NotificationsToolbarHost.openNotifications(view: View) {
    getActivity().startActivity(NotificationsActivity.createIntent())
}

private fun NotificationsToolbarHost.setNotificationsMenuItem(item: MenuItem?) {
    notificationsToolbarMixin.setNotificationsMenuItem(item)
}

private fun NotificationsToolbarHost.getNotificationsMenuItem(): MenuItem? {
    return notificationsToolbarMixin.menuItem
}

private fun NotificationsToolbarHost.getActivity(): AppCompatActivity {
    return notificationsToolbarMixin.getActivity()
}

private fun setDotVisible(toolbarMixin: NotificationsToolbarState, visible: Boolean) {
    val dot = toolbarMixin.menuItem?.actionView?.findViewById<View?>(R.id.dot)
    dot?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    AppPreferences.setNotificationDotVisible(visible)
}

fun NotificationsToolbarHost.onCreateOptionsMenuNotificationsToolbarMixin(menu: Menu) {
    val activity = getActivity()
    activity.menuInflater.inflate(R.menu.notifications_menu, menu)
    setNotificationsMenuItem(menu.findItem(R.id.action_notifications))
    setDotVisible(notificationsToolbarMixin, AppPreferences.isNotificationDotVisible())
    getNotificationsMenuItem()?.actionView?.apply {
        findViewById<FrameLayout?>(R.id.message)?.setOnClickListener { openNotifications(it) }
    }
}

package com.evrovia.allpointsrewards.view.messages

import android.view.Menu

/** The messages item of a screen's toolbar: see NotificationsToolbarMixin.kt. */
object NotificationsToolbarHelper {

    fun onCreateOptionsMenu(host: NotificationsToolbarHost, menu: Menu) = host.onCreateOptionsMenuNotificationsToolbarMixin(menu)

    fun checkNotificationsService(host: NotificationsToolbarHost) = host.onStartNotificationsToolbarMixin()
}

package com.evrovia.allpointsrewards.view.messages

interface NotificationsToolbarHost {

    val notificationsToolbarMixin: NotificationsToolbarState
}

package com.evrovia.allpointsrewards.model

/** The logged-in member's messages, as the server lists them. */
data class DashboardNotifications(val inAppNotification: List<InAppNotification>? = null)

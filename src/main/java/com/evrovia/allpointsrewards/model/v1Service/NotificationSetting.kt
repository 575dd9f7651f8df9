package com.evrovia.allpointsrewards.model.v1Service

/** One notification channel of an account ([symbol] "Email", "Notifications" or "Text Message") and whether it is on. */
data class NotificationSetting(
    var isActive: Boolean = false,
    val symbol: String? = null
)

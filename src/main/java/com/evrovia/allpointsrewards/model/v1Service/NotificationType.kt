package com.evrovia.allpointsrewards.model.v1Service

/** A notification channel, by the symbol the server names it with. */
enum class NotificationType(val symbol: String) {
    EMAIL("Email"),
    NOTIFICATIONS("Notifications"),
    TEXT_MESSAGE("Text Message")
}

/** Whether the channel [type] is on; false when the list has no such channel. */
fun List<NotificationSetting>.findStatus(type: NotificationType): Boolean =
    firstOrNull { it.symbol.equals(type.symbol, ignoreCase = true) }?.isActive ?: false

/*
 * Names each notification channel and the label that toggles match against symbols.
 */
package com.evrovia.allpointsrewards.view.notificationSettingsActivity

enum class NotificationTitle(id: Int, val label: String) {
    TextMessage(1, "Text Message"),
    Email(2, "Email"),
    Notification(4, "Notifications"),
}

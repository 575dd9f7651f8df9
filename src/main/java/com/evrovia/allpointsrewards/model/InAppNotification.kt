package com.evrovia.allpointsrewards.model

/**
 * A message to the member, shown in Messages. [action] names the screen it opens (RewardDetails,
 * DealDetails, PlaceDetails) for [entityId]; [inAppNotificationId] is a number, higher for newer.
 */
data class InAppNotification(
    val inAppNotificationId: String,
    val headerText: String? = null,
    val infoText: String? = null,
    val notificationType: String? = null,
    val action: String? = null,
    val entityId: String? = null,
    val service: String? = null,
    val rewardInfoId: String? = null
)

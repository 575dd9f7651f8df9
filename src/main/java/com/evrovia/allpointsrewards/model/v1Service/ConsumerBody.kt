package com.evrovia.allpointsrewards.model.v1Service

/** A profile as sign-up and profile update send it; [password] only at sign-up. */
data class ConsumerBody(
    val addressLine1: String,
    val birthDate: String?,
    val internationalCellNumber: String,
    val altId: String?,
    val country: String?,
    val email: String,
    val firstName: String,
    val lastName: String,
    val userName: String,
    val password: String? = null,
    val postalCode: String,
    val sex: String,
    val restrictionSettings: List<RestrictionSetting>,
    val alertSettings: List<NotificationSetting>
)

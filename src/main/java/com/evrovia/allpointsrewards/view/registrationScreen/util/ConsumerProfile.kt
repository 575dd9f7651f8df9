package com.evrovia.allpointsrewards.view.registrationScreen.util

/** The profile as the profile form shows it: what was loaded, to tell whether the user changed anything. */
data class ConsumerProfile(
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val mobile: String?,
    val altId: String?,
    val birthday: String?,
    val gender: String?,
    val address: String?,
    val zipCode: String?,
    val country: String?,
    val alcohol: Boolean?,
    val tobacco: Boolean?,
    val lottery: Boolean?,
    val emailNotifications: Boolean?,
    val notifications: Boolean?,
    val textMessages: Boolean?,
    val utcCreateDate: String?
)

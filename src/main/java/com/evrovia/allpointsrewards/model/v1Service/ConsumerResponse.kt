/*
 * The account profile that the consumer endpoints return.
 */
package com.evrovia.allpointsrewards.model.v1Service

/**
 * Every field defaults to null, so any field the server leaves out reads as null.
 */
data class ConsumerResponse(
    val loginId: Long? = null,
    val guid: String? = null,
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val internationalCellNumber: String? = null,
    val altId: String? = null,
    val birthDate: String? = null,
    val sex: String? = null,
    val addressLine1: String? = null,
    val postalCode: String? = null,
    val country: String? = null,
    val utcCreateDate: String? = null,
    val restrictionSettings: List<RestrictionSetting>? = null,
    val alertSettings: List<NotificationSetting>? = null
)

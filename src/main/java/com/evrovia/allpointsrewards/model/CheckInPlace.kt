package com.evrovia.allpointsrewards.model

/** One place the user can check in at; [distance] is in miles. */
data class CheckInPlace(
    val placeId: String? = null,
    val placeName: String? = null,
    val address1: String? = null,
    val city: String? = null,
    val distance: String? = null,
    val imageName: String? = null,
    val fuelBrandIcon: String? = null,
    val fuelPrice: String? = null,
    val latitude: String? = null,
    val longitude: String? = null
)

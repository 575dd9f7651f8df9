package com.evrovia.allpointsrewards.model

/** A check-in at [placeId] from where the user is; [distance] is the miles to the place as the app measured them. */
data class CheckInBody(
    val placeId: String,
    val latitude: String,
    val longitude: String,
    val accuracy: String,
    val distance: String? = null
)

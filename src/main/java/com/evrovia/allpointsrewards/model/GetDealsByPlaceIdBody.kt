package com.evrovia.allpointsrewards.model

/** Deals offered at one place. */
data class GetDealsByPlaceIdBody(
    val placeId: String,
    val latitude: String?,
    val longitude: String?
)

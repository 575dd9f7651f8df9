package com.evrovia.allpointsrewards.model

/** Places where a deal can be used, nearest first when a position is given. */
data class GetPlacesByDealIdBody(
    val dealId: String,
    val partnerRetailerName: String?,
    val latitude: String?,
    val longitude: String?
)

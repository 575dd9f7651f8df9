package com.evrovia.allpointsrewards.model

/** Places where a reward can be used, nearest first when a position is given. */
data class GetPlacesByRewardIdBody(
    val rewardId: String,
    val latitude: String?,
    val longitude: String?
)

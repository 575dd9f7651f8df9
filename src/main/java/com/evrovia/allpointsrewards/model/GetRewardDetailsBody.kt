package com.evrovia.allpointsrewards.model

/** One reward of a programme, with the user's earned instance of it when there is one. */
data class GetRewardDetailsBody(
    val rewardId: String,
    val programRetailerId: String?,
    val earnedRewardId: String?
)

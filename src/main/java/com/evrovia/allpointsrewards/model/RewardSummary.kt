package com.evrovia.allpointsrewards.model

/** One loyalty programme the user can earn in, with the user's balance in it. */
data class RewardSummary(
    val retailerId: String? = null,
    val programName: String? = null,
    val imageName: String? = null,
    val pointsBalance: String? = null,
    val rewardsEarned: String? = null
)

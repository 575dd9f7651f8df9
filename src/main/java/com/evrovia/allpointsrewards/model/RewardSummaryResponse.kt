package com.evrovia.allpointsrewards.model

/** The loyalty programmes near the user, and whether the user has added a loyalty ID. */
data class RewardSummaryResponse(
    val isLoyaltyProgramPresent: Boolean? = null,
    val rewardSummary: List<RewardSummary?>? = null,
    val isLoyaltyIDAdded: Boolean? = null
) : ServerResponse()

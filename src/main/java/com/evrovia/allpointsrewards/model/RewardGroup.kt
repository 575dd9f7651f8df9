package com.evrovia.allpointsrewards.model

/** The rewards of one programme in a reward list, under the programme's name. */
data class RewardGroup(
    val groupName: String? = null,
    val programRetailerId: String? = null,
    val rewardItems: List<RewardItem>? = null
)

package com.evrovia.allpointsrewards.model

/** Rewards grouped by programme (rewards of a place, or of a reward type). */
data class RewardListResponse(val rewardGroups: List<RewardGroup>? = null) : ServerResponse()

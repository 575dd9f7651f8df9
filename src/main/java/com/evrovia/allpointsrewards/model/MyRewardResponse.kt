package com.evrovia.allpointsrewards.model

/** The rewards of one loyalty programme for the user. */
data class MyRewardResponse(val rewardItems: List<RewardItem>? = null) : ServerResponse()

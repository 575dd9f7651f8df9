package com.evrovia.allpointsrewards.model

/**
 * One reward of a loyalty programme. [earnStatus] "1" or "2" means earned; [rewardTypeName]
 * "BTE Catalog Reward" is a catalog reward (opened in the catalog reward screen).
 */
data class RewardItem(
    val rewardId: String? = null,
    val rewardImage: String? = null,
    val rewardOffer: String? = null,
    val rewardTitle: String? = null,
    val earnStatus: String? = null,
    val earnStatusMessage: String? = null,
    val rewardTypeName: String? = null,
    val loyaltyConsumerId: String? = null,
    val earnedRewardId: String? = null
)

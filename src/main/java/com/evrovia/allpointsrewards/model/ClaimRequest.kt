package com.evrovia.allpointsrewards.model

/** One claim: the offer by its type ("Catalog Reward", "Deal", "Reward") and id, and where the user is. */
data class ClaimRequest(
    val offerType: String,
    val offerId: String,
    val catalogId: String? = null,
    val rewardEarnedId: String? = null,
    val latitude: String? = null,
    val longitude: String? = null,
    val accuracy: String? = null
)

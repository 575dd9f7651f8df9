package com.evrovia.allpointsrewards.model

import io.reactivex.Single

/** Claims a catalog reward at a position, as the catalog reward screen calls it. */
fun ClaimsService.PostCatalogRewardClaim(
    rewardId: String,
    catalogId: String,
    latitude: String,
    longitude: String,
    accuracy: String
): Single<ClaimData> = PostCatalogRewardClaim(this, rewardId, catalogId, latitude, longitude, accuracy)

package com.evrovia.allpointsrewards.model

import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import io.reactivex.Single

// The three claims the claim screen makes. Each answer that carries the server's error payload
// becomes a failed Single (ConnectivityException with the server's message).

/** Claims a catalog reward; the caller applies the connectivity check. */
fun PostCatalogRewardClaim(
    service: ClaimsService,
    rewardId: String,
    catalogId: String,
    latitude: String?,
    longitude: String?,
    accuracy: String?
): Single<ClaimData> =
    service.postClaim(ClaimRequest("Catalog Reward", rewardId, catalogId = catalogId, latitude = latitude, longitude = longitude, accuracy = accuracy))
        .flatMap { it.orErrorSingle }

/** Claims a deal, after [host]'s connectivity check. */
fun PostDealClaim(
    host: ConnectivityHost,
    service: ClaimsService,
    dealId: String,
    latitude: String,
    longitude: String,
    accuracy: String
): Single<ClaimData> =
    service.postClaim(ClaimRequest("Deal", dealId, latitude = latitude, longitude = longitude, accuracy = accuracy))
        .compose(host.connectivityTransformer())
        .flatMap { it.orErrorSingle }

/** Claims an earned reward, after [host]'s connectivity check. */
fun PostRewardClaim(
    host: ConnectivityHost,
    service: ClaimsService,
    rewardId: String,
    rewardEarnedId: String,
    latitude: String,
    longitude: String,
    accuracy: String
): Single<ClaimData> =
    service.postClaim(
        ClaimRequest("Reward", rewardId, rewardEarnedId = rewardEarnedId, latitude = latitude, longitude = longitude, accuracy = accuracy)
    )
        .compose(host.connectivityTransformer())
        .flatMap { it.orErrorSingle }

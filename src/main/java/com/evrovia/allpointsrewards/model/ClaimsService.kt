package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/** Claims an offer (a catalog reward, a deal or an earned reward) as an in-store coupon. */
interface ClaimsService {

    @POST("ClaimsService.svc/PostClaim")
    fun postClaim(@Body body: ClaimRequest): Single<ClaimData>
}

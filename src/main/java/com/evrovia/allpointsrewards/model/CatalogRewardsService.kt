/*
 * A Retrofit interface that posts a form to fetch one catalog reward.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** A catalog reward as seen from where the user is. */
interface CatalogRewardsService {
    /**
     * Each parameter is sent as a form field, with the position as strings, and the reply is
     * parsed as a CatalogRewardsResponse.
     */
    @FormUrlEncoded
    @POST("RewardsService.svc/GetCatalogReward")
    fun getRewards(
        @Field("loginId") loginId: String?,
        @Field("rewardId") rewardId: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String,
        @Field("accuracy") accuracy: String
    ): Single<CatalogRewardsResponse>
}

/*
 * Retrofit endpoints for rewards: one programme's list, the rewards at a place grouped by
 * programme, and one reward's details.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface RewardsService {
    @POST("RewardsService.svc/GetRewards")
    fun getRewards(@Body body: GetRewardsBody): Single<MyRewardResponse>

    @POST("RewardsService.svc/GetRewardListByPlaceId")
    fun getRewardListByPlaceId(@Body body: GetRewardListByPlaceIdBody): Single<RewardListResponse>

    /**
     * Passing earnedRewardId in the body asks for the user's earned instance of the reward.
     */
    @POST("RewardsService.svc/GetRewardDetails")
    fun getRewardDetails(@Body body: GetRewardDetailsBody): Single<RewardDetails>
}

/*
 * Retrofit endpoint that posts a member's feedback answers and returns whether the server took
 * them.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface PostConsumerFeedbackService {
    @POST("FeedbackService.svc/ConsumerFeedback")
    fun postFeedbackClaim(@Body body: ConsumerFeedbackPostBody): Single<ConsumerFeedbackData>
}

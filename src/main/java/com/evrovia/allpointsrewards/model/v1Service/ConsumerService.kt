package com.evrovia.allpointsrewards.model.v1Service

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header

interface ConsumerService {

    /** The logged-in user, with the saved credentials that every request carries. */
    @GET("ConsumerService.svc/Consumer")
    fun getConsumer(): Single<ConsumerResponse>

    /** The user that [authorization] names: a login. */
    @GET("ConsumerService.svc/Consumer")
    fun getConsumer(@Header("Authorization") authorization: String): Single<ConsumerResponse>
}

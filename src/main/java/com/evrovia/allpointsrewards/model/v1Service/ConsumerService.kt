package com.evrovia.allpointsrewards.model.v1Service

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface ConsumerService {

    /** The logged-in user, with the saved credentials that every request carries. */
    @GET("ConsumerService.svc/Consumer")
    fun getConsumer(): Single<ConsumerResponse>

    /** The user that [authorization] names: a login. */
    @GET("ConsumerService.svc/Consumer")
    fun getConsumer(@Header("Authorization") authorization: String): Single<ConsumerResponse>

    /** Creates an account; [authorization] is the new account's own email and password. */
    @POST("ConsumerService.svc/Consumer")
    fun postConsumer(@Header("Authorization") authorization: String, @Body body: ConsumerBody): Single<ConsumerResponse>

    /** Changes the profile of the account [guid] (the logged-in one). */
    @PUT("ConsumerService.svc/Consumer")
    fun putConsumer(@Header("Guid") guid: String?, @Body body: ConsumerBody): Single<ConsumerResponse>

    @GET("ConsumerService.svc/NotificationSettings")
    fun getNotificationSettings(@Header("Guid") guid: String?): Single<List<NotificationSetting>>

    /** Saves the settings; answers with the account's guid. */
    @PUT("ConsumerService.svc/NotificationSettings")
    fun putNotificationSettings(@Header("Guid") guid: String?, @Body settings: List<NotificationSetting>): Single<String>

    /** Registers the device that receives this account's push notifications. */
    @POST("ConsumerService.svc/PushToken")
    fun postPushToken(@Body body: PushTokenBody): Single<String>
}

package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP

/** The logged-in member's messages (the request carries the member's credentials). */
interface DashboardNotificationsService {

    @GET("ConsumerService.svc/InAppNotifications")
    fun getDashboardNotifications(): Single<DashboardNotifications>

    /** Deletes one message of the member's; answers with the messages left. */
    @HTTP(method = "DELETE", path = "ConsumerService.svc/InAppNotifications", hasBody = true)
    fun deleteNotification(@Body notification: InAppNotification): Single<DashboardNotifications>
}

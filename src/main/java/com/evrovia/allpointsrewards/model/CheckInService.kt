package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/** Places near the user to check in at, the check that the user is at one, and the check-in itself. */
interface CheckInService {

    @POST("PlacesService.svc/GetPlacesNearBy")
    fun placesNearBy(@Body body: PlacesNearByBody): Single<PlacesNearByResponse>

    @POST("CheckInService.svc/ValidateCheckInLocation")
    fun validateCheckInLocation(@Body body: CheckInBody): Single<CheckInPlaceResponse>

    @POST("CheckInService.svc/CheckInPlace")
    fun checkInPlace(@Body body: CheckInBody): Single<CheckInPlaceResponse>
}

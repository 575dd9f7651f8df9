package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** Looks up the place a postal code belongs to (the answer has the geocoding JSON shape). */
interface AddressService {
    @FormUrlEncoded
    @POST("AddressService.svc/GetAddress")
    fun getAddress(@Field("postalCode") postalCode: String, @Field("country") country: String): Single<AddressData>
}

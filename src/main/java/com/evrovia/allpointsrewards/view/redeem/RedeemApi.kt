/*
 * Retrofit endpoint that redeems a code for a retailer and user by POST, sending the code as a
 * query parameter; a success carries no body.
 */
package com.evrovia.allpointsrewards.view.redeem

import io.reactivex.Single

import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RedeemApi {

    @Headers("Content-Type: application/json", "accessKey: YOUR_ACCESS_KEY")
    @POST("codes/v1/redeem/{retailerId}/{userGuid}")
    fun redeemCode(
        @Path("retailerId") retailerId: String,
        @Path("userGuid") userGuid: String,
        @Query("codeValue") codeValue: String
    ): Single<Unit>
}

package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** The pay-at-pump processor: PIN login, pump activation and cancel. [key] is the session's key ("" before login). */
interface ZiplineService {

    @POST("zipline/authToken")
    fun getAuthToken(@Header("ZiplineKey") key: String, @Body body: AuthToken): Single<AuthTokenResponse>

    @POST("zipline/activateStorePump")
    fun activateStorePump(@Header("ZiplineKey") key: String, @Body body: ActivateStorePump): Single<ActivateStorePumpResponse>

    @POST("zipline/cancelCardTransaction")
    fun cancelCardTransaction(@Header("ZiplineKey") key: String, @Body body: CancelCardTransaction): Single<CancelCardTransactionResponse>
}

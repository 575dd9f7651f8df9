package com.evrovia.allpointsrewards.model.v1Service

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface CommonService {

    /** Asks the server to send the account of [body]'s email a way to reset its password. */
    @POST("CommonService.svc/RecoverPassword")
    fun postRecoverPassword(@Body body: RecoverPasswordBody): Single<RecoverPasswordResponse>
}

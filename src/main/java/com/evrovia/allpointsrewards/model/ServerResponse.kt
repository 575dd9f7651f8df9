package com.evrovia.allpointsrewards.model

import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import io.reactivex.Single

/** What every service answer may carry: a failed request comes back with an error code and message. */
open class ServerResponse {
    val errorCode: String? = null
    val errorMessage: String? = null
}

/** The answer itself, or a failed Single with a [ConnectivityException] when it carries an error. */
val <T : ServerResponse> T.orErrorSingle: Single<T>
    get() = if (errorCode == null && errorMessage == null) Single.just(this)
    else Single.error(ConnectivityException(errorMessage, errorCode))

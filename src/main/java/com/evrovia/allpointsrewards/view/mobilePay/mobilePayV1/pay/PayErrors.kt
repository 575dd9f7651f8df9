package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import com.evrovia.allpointsrewards.model.AuthTokenResponse
import lib.common.core.functional.either.Either

/** The processor refused the request; [message] is its reason. */
class ApiException(message: String?) : Throwable(message)

/** The user is too far from the store to turn its pump on. */
class OutOfRangeException(message: String) : Throwable(message)

/** Paying in the store: the token is shown to the cashier. */
fun storeResult(authToken: AuthTokenResponse): Either<AuthTokenResponse, AuthTokenResponse> = Either.Left(authToken)

/** Paying at the pump: the pump is on. */
fun pumpResult(authToken: AuthTokenResponse): Either<AuthTokenResponse, AuthTokenResponse> = Either.Right(authToken)

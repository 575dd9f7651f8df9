package com.evrovia.allpointsrewards.model

/** PIN login answer: the session and its token, or an [error]. */
data class AuthTokenResponse(val error: ZiplineError, val email: String?, val sessionID: String, val token: String)

package com.evrovia.allpointsrewards.model

/** PIN login request. */
data class AuthToken(val email: String, val pin: String, val appVersion: String?, val renew: Boolean)

package com.evrovia.allpointsrewards.model.v1Service

/** The device token under which the server sends an account's push notifications. */
data class PushTokenBody(val token: String, val osType: String = "Android")

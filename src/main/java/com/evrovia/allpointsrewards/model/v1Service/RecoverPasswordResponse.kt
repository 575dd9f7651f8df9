/*
 * The server's answer to a password recovery request. message is null when it sends none.
 */
package com.evrovia.allpointsrewards.model.v1Service

data class RecoverPasswordResponse(val message: String? = null)

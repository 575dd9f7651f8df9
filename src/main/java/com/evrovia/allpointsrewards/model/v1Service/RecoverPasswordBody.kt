/*
 * The body of a password recovery request: a user id and an email.
 */
package com.evrovia.allpointsrewards.model.v1Service

data class RecoverPasswordBody(val userId: Int, val email: String)

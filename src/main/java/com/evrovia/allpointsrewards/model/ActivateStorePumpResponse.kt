/*
 * The server's reply to a pump activation, carrying only its processor error.
 */
package com.evrovia.allpointsrewards.model

data class ActivateStorePumpResponse(val error: ZiplineError)

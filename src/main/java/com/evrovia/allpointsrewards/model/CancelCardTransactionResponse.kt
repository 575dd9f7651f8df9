/*
 * The server's reply to a pump cancel request, carrying only its error.
 */
package com.evrovia.allpointsrewards.model

data class CancelCardTransactionResponse(val error: ZiplineError)

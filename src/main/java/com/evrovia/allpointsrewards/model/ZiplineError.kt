package com.evrovia.allpointsrewards.model

/** The processor's status of a request: [id] 0 is success, anything else an error with [message]. */
data class ZiplineError(val id: Int, val message: String?)

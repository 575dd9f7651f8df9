package com.evrovia.allpointsrewards.model

/** The server's answer to a feedback post: whether it was taken, and a message to show. */
data class ConsumerFeedbackData(val success: Boolean? = null, val message: String? = null)

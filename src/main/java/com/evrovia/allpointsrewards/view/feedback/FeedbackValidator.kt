package com.evrovia.allpointsrewards.view.feedback

/** Feedback comments: at least 3 characters besides spaces, at most 1000. */
class FeedbackValidator {
    fun isValid(comments: String?): Boolean = comments?.trim()?.length?.let { it in 3..1000 } ?: false
}

package com.evrovia.allpointsrewards.model

/** A member's feedback on the app or on one of its places or rewards ([entityId], 0 for the app), with where it was sent from. */
data class ConsumerFeedbackPostBody(
    val entityId: String,
    val questionAnswers: Array<FeedbackQuestionAnswer>,
    val feedbackType: String,
    val appRetailerId: String,
    val appVersion: String?,
    val deviceId: String?,
    val latitude: String?,
    val loginId: String?,
    val longitude: String?,
    val miles: String?,
    val modelNumber: String,
    val osVersion: String,
    val osType: String
)

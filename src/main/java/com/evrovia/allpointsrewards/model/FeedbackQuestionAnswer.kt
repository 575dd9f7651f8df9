package com.evrovia.allpointsrewards.model

/** One answer of a feedback post: to question [questionNum], the chosen [value] and any [text]. */
data class FeedbackQuestionAnswer(val text: String?, val value: String?, val questionNum: String)

package com.evrovia.allpointsrewards.model

/** The outcome of a check-in: what to tell the user, and the points it earned. */
class CheckInPlaceResponse(
    val placeName: String? = null,
    val message: String? = null,
    val pointsEarned: Int? = null,
    val totalPoints: Int? = null
) : ServerResponse()

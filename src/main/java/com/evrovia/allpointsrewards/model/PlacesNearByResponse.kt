package com.evrovia.allpointsrewards.model

/** The places near the user, nearest first. */
class PlacesNearByResponse(val places: List<CheckInPlace?>? = null) : ServerResponse()

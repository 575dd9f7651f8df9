package com.evrovia.allpointsrewards.model

/** Where the user is, to find the places near them. */
data class PlacesNearByBody(val latitude: String, val longitude: String, val accuracy: String)

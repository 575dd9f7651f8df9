package com.evrovia.allpointsrewards.model

/** Marks or unmarks a place as one of the user's favourites. */
data class FavoritePlaceBody(val placeId: String, val loginId: String?)

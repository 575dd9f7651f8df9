package com.evrovia.allpointsrewards.model

/** Marks or unmarks a deal as one of the user's favourites. */
data class FavoriteDealBody(val dealId: String, val loginId: String?)

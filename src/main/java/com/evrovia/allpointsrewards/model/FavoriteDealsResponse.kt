package com.evrovia.allpointsrewards.model

/** The deals the user marked as favourites. */
data class FavoriteDealsResponse(val deals: List<DealDetailsResponse>? = null) : ServerResponse()

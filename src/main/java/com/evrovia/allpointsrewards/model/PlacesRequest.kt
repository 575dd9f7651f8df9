package com.evrovia.allpointsrewards.model

/**
 * Body of the places lists: near a position, or the list an [apiTag] names ("MyFavoritePlaces").
 * [searchReference] is the place reference a search picked: places around it.
 */
data class PlacesRequest(
    val latitude: String? = null,
    val longitude: String? = null,
    val apiTag: String? = null,
    val searchReference: String? = null
)

package com.evrovia.allpointsrewards.model

/** A list of places; a search also sends the centre of the city it found ([cityCenter]). */
data class PlacesResponse(
    val places: List<PlaceDetailsResponse>? = null,
    val cityCenter: LatLng? = null
) : ServerResponse()

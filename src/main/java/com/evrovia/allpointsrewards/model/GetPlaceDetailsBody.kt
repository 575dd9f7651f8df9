package com.evrovia.allpointsrewards.model

/** One place, by its id; the position gives its distance. */
data class GetPlaceDetailsBody(
    val placeId: String,
    val googlePlaceId: String?,
    val googlePlaceReferenceId: String?,
    val latitude: String?,
    val longitude: String?
)

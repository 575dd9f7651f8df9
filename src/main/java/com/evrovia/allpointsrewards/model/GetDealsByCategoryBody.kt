package com.evrovia.allpointsrewards.model

/** Deals of a category near a position (the service spells these names with capitals). */
data class GetDealsByCategoryBody(
    val categoryId: String,
    val ClientLatitude: String?,
    val ClientLongitude: String?
)

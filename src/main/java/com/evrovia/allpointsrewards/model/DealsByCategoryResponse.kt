package com.evrovia.allpointsrewards.model

/** Deals of one category, or of one place, nearest first. */
data class DealsByCategoryResponse(val deals: List<DealDetailsResponse>? = null) : ServerResponse()

package com.evrovia.allpointsrewards.model

/** One deal, by its id. */
data class GetDealDetailsBody(val dealId: String)

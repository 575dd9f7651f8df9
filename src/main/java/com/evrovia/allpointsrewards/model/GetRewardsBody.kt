package com.evrovia.allpointsrewards.model

/** The rewards of one programme for the user. */
data class GetRewardsBody(val latitude: String?, val longitude: String?, val programRetailerId: String)

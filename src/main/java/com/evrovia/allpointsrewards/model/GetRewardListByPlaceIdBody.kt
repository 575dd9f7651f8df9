package com.evrovia.allpointsrewards.model

/** The rewards that can be earned or used at one place. */
data class GetRewardListByPlaceIdBody(val placeId: String, val latitude: String?, val longitude: String?)

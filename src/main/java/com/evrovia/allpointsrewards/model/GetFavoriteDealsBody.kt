package com.evrovia.allpointsrewards.model

/** The user's favourite deals, nearest first when a position is given. */
data class GetFavoriteDealsBody(val latitude: String?, val longitude: String?)

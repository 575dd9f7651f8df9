package com.evrovia.allpointsrewards.model

/** Text typed in the places search. */
data class PlaceSearchBody(val query: String)

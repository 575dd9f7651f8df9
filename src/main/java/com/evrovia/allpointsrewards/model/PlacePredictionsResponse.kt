package com.evrovia.allpointsrewards.model

/** The places that a typed search matches. */
data class PlacePredictionsResponse(val predictions: List<PlacePrediction>? = null) : ServerResponse()

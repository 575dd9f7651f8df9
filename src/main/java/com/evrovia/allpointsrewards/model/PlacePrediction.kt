package com.evrovia.allpointsrewards.model

/** A place that a typed search matches: what to show, and the reference to search around it. */
data class PlacePrediction(val description: String? = null, val reference: String? = null)

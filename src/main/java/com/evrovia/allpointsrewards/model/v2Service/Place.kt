package com.evrovia.allpointsrewards.model.v2Service

data class Place(val id: Int?, val status: PlaceStatus? = null, val supportsMobileId: Boolean? = null)

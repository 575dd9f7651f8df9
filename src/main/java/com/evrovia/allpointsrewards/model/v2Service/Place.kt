package com.evrovia.allpointsrewards.model.v2Service

/** A place; [supportsMobileId]: whether its stores scan the mobile ID. */
data class Place(val id: Int?, val supportsMobileId: Boolean? = null)

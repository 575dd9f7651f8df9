/*
 * A place as v2/places returns it. status and supportsMobileId are null when absent.
 */
package com.evrovia.allpointsrewards.model.v2Service

data class Place(val id: String?, val status: PlaceStatus? = null, val supportsMobileId: Boolean? = null)

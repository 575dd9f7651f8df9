package com.evrovia.allpointsrewards.model

/** A point, sent to the server as "latitude,longitude". */
data class LatLng(val latitude: Double, val longitude: Double) {
    override fun toString() = "$latitude,$longitude"
}

package com.evrovia.allpointsrewards.model.v2Service

import com.evrovia.allpointsrewards.model.LatLng
import io.reactivex.Single

/** The places of [retailerId] within [radius] metres of [center] that have [status]. */
fun V2Service.getPlaces(retailerId: Int, center: LatLng, radius: Double, status: PlaceStatus): Single<List<Place>> =
    getPlaces(retailerId, center, radius, PLACES_LIMIT).map { places -> places.filter { it.status == status } }

private const val PLACES_LIMIT = 50

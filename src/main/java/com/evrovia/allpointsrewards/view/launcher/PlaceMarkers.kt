package com.evrovia.allpointsrewards.view.launcher

import android.location.Location
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import io.reactivex.disposables.CompositeDisposable
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper

object PlaceMarkers {

    private const val ZOOM = 12f

    /**
     * Draws one marker per place that has a position (its tag is the place, for the info-window
     * click), after clearing the map so that a restart does not draw them twice. The camera goes
     * to [location] (a searched city's centre), else to the device's location, else to the first
     * place.
     */
    fun showPlaceMarkers(
        host: LocationAware,
        disposables: CompositeDisposable,
        map: GoogleMap,
        places: ArrayList<PlaceDetailsResponse>,
        location: Location?
    ) {
        map.clear()
        val positions = places.mapNotNull { place ->
            val lat = place.latitude?.toDoubleOrNull()
            val lng = place.longitude?.toDoubleOrNull()
            if (lat == null || lng == null) null
            else LatLng(lat, lng).also { position ->
                map.addMarker(MarkerOptions().position(position).title(place.placeName).snippet(place.address1))?.tag = place
            }
        }
        if (location != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), ZOOM))
        } else {
            positions.firstOrNull()?.let { map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, ZOOM)) }
            disposables.add(LocationHelper.requireLocation(host).subscribe { here ->
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(here.latitude, here.longitude), ZOOM))
            })
        }
    }
}
